/*
 * Builds the shared data for the balance-inventory tests in MemoryStore: entity metadata, org 100,
 * a requirement bill, stock, a purchase order, demand and supply models, a conversion rule, a
 * supply strategy and a scheme. putHostData clears the store, so the tests call it before each
 * run; it returns the saved scheme. row, entity and fieldMap are small builders; row and entity
 * are also used directly by other tests. The fixed ids let the tests compare results with known
 * records without querying for them.
 */
package kd.scmc.im.business.balanceinv;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MemoryStore;

/**
 * The host's part of a balance-inventory run, put into the stand-in: entity metadata, org 100 with
 * a balance-inventory scheme (demand: requirement bills; supply: real-time balance and purchase
 * orders; one conversion rule to advice), requirement bill REQ with entries E1 (material M1, 10) and
 * E2 (material M2, 5), stock RB1 of M1 (4) and purchase order entry PO_E of M1 (8).
 */
public final class BalanceInvHostData {
	/**
	 * Fixed ids that the tests compare query results against.
	 */
	public static final long ORG = 100L, M1 = 301L, M2 = 302L, UNIT = 401L, WH = 501L, SCHEME = 900L;
	public static final long REQ = 5001L, E1 = 5011L, E2 = 5012L, RB1 = 5101L, PO = 5201L, PO_E = 5211L;
	public static final String REQ_BILL = "pm_requirapplybill", ADVICE = "im_balanceinv_advice";

	private BalanceInvHostData() {
	}

	/**
	 * Appends a new row to the named entry collection of o and sets the alternating key and value
	 * arguments on it. A key count without a value fails at kv[i + 1]. Nothing is saved here; the
	 * caller saves the parent object.
	 */
	public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
		DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * An unsaved entity object whose id, number and name all equal the given entity number, used
	 * only as a reference value.
	 */
	static DynamicObject entity(String number) {
		return obj("bos_entityobject", "id", number, "number", number, "name", number);
	}

	/**
	 * Saves an enabled field mapping numbered "FM" plus the id (700 gives FM700) that targets the
	 * given entity, with one colsmap row per source and target pair taken from the alternating
	 * arguments.
	 */
	private static DynamicObject fieldMap(long id, String target, String... sourceTarget) {
		DynamicObject map = obj("sbs_billfieldmapping", "id", id, "number", "FM" + id, "isenable", true, "targetobj",
				entity(target));
		for (int i = 0; i < sourceTarget.length; i += 2) {
			row(map, "colsmap", "sourcebillcol", sourceTarget[i], "targetobjcol", sourceTarget[i + 1]);
		}
		return save(map);
	}

	/**
	 * Registers a main entity with one entry collection. Each listed field becomes a mandatory
	 * reference to bd_material on that entry, and the type is put in EntityMetadataCache.
	 */
	private static MainEntityType declare(String entity, String entry, String... mustInputFields) {
		MainEntityType type = new MainEntityType(entity);
		EntryType entryType = new EntryType(entry);
		for (String field : mustInputFields) {
			BasedataProp prop = new BasedataProp(field, "bd_material");
			prop.setMustInput(true);
			entryType.registerProperty(prop);
		}
		type.registerProperty(new DynamicCollectionProperty(entry, entryType));
		EntityMetadataCache.putDataEntityType(type);
		return type;
	}

	/**
	 * Entity metadata the run reads: the log's references, the advice's creator, the match detail's
	 * code field, the required fields of demand and supply.
	 */
	static void declareTypes() {
		MainEntityType log = declare("im_balanceinv_log", "entryentity");
		// The log's scheme reference sits on the header, and its step reference is registered on
		// the entry type.
		log.registerProperty(new BasedataProp("scheme", "balanceinv_scheme"));
		((EntryType) log.getAllEntities().get("entryentity")).registerProperty(new BasedataProp("calstep",
				"im_balanceinv_step"));
		MainEntityType advice = declare(ADVICE, "entryentity");
		advice.registerProperty(new BasedataProp("creator", "bos_user"));
		advice.registerProperty(new DateTimeProp("createtime"));
		declare("im_balanceinv_matchdetail", "entryentity").registerProperty(new TextProp("number"));
		declare("balanceinv_demandbill", "entryentity", "material");
		declare("balanceinv_supplybill", "entryentity", "material");
	}

	/** The host data of org 100 described above; returns the scheme. */
	public static DynamicObject putHostData() {
		// The store is cleared first so the earlier test's data is gone. User 77 becomes the
		// current user, which createLog records as executor.
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(77L);
		declareTypes();
		// Org 100 is an inventory org, with an inventory start record of status B.
		DynamicObject org = save(obj("bos_org", "id", ORG, "name", "Org 100", "fisinventory", true));
		save(obj("im_invstart", "org", org, "startstatus", "B", "startdate", new Date()));
		save(obj("msmod_total_reserveset", "id", 1406552222187325440L, "isenable", false));
		save(obj("sbs_scmcapplevelparam", "number", "PHLK001", "enable", true));
		// Materials and the unit are only referenced, never saved on their own.
		DynamicObject m1 = obj("bd_material", "id", M1), m2 = obj("bd_material", "id", M2);
		DynamicObject unit = obj("bd_measureunits", "id", UNIT);
		DynamicObject req = obj(REQ_BILL, "id", REQ, "billno", "REQ-1", "org", org);
		// E1 asks for 10 of M1 and E2 for 5 of M2.
		row(req, "billentry", "id", E1, "seq", 1, "material", m1, "baseunit", unit, "qty", new BigDecimal("10"));
		row(req, "billentry", "id", E2, "seq", 2, "material", m2, "baseunit", unit, "qty", new BigDecimal("5"));
		save(req);
		// Stock RB1 holds 4 of M1 in warehouse WH, owned by org 100.
		save(obj("im_inv_realbalance", "id", RB1, "org", org, "warehouse", obj("bd_warehouse", "id", WH), "material", m1,
				"baseunit", unit, "baseqty", new BigDecimal("4"), "ownertype", "bos_org", "owner", org));
		DynamicObject po = obj("pm_purorderbill", "id", PO, "billno", "PO-1", "org", org, "biztime", new Date());
		// Purchase order entry PO_E supplies 8 of M1.
		row(po, "billentry", "id", PO_E, "seq", 1, "material", m1, "baseunit", unit, "baseqty", new BigDecimal("8"));
		save(po);

		// The demand model outputs advice bills and maps requirement bill entries into
		// balanceinv_demandbill. The quoted source 'pm_requirapplybill' is a constant that fills
		// billtype.
		DynamicObject demandModel = obj("balanceinv_register", "id", 601L, "number", "DM", "enable", "1",
				"outputresult", entity(ADVICE));
		row(demandModel, "entryentityds", "srcbillds", entity(REQ_BILL), "billfieldmap", fieldMap(701L,
				"balanceinv_demandbill", "billentry.material", "entryentity.material", "billentry.baseunit",
				"entryentity.baseunit", "org", "entryentity.demandorg", "org", "entryentity.balanceinvorg",
				"billentry.qty", "entryentity.demandqty", "id", "entryentity.billid", "billentry.id",
				"entryentity.billentryid", "billentry.seq", "entryentity.billentryseq", "billno",
				"entryentity.billnumber", "'pm_requirapplybill'", "entryentity.billtype"));
		DynamicObject supplyModel = obj("balanceinv_register", "id", 602L, "number", "SM", "enable", "1");
		// Stock rows have no entry collection, so the row id fills both billid and billentryid,
		// and the constant 'A' sets invtype.
		row(supplyModel, "entryentityds", "srcbillds", entity("im_inv_realbalance"), "billfieldmap", fieldMap(702L,
				"balanceinv_supplybill", "material", "entryentity.material", "baseunit", "entryentity.baseunit",
				"baseunit", "entryentity.unit", "org", "entryentity.supplyorgunit", "org", "entryentity.stockorg",
				"warehouse", "entryentity.stock", "baseqty", "entryentity.usablebaseqty", "baseqty",
				"entryentity.originbaseqty", "id", "entryentity.billid", "id", "entryentity.billentryid",
				"'im_inv_realbalance'", "entryentity.billtype", "'A'", "entryentity.invtype", "ownertype",
				"entryentity.owertype", "owner", "entryentity.owner"));
		// Purchase order entries are a second supply source, with invtype 'B' and the bill date
		// taken from biztime.
		row(supplyModel, "entryentityds", "srcbillds", entity("pm_purorderbill"), "billfieldmap", fieldMap(703L,
				"balanceinv_supplybill", "billentry.material", "entryentity.material", "billentry.baseunit",
				"entryentity.baseunit", "org", "entryentity.supplyorgunit", "org", "entryentity.stockorg",
				"billentry.baseqty", "entryentity.usablebaseqty", "billentry.baseqty", "entryentity.originbaseqty",
				"id", "entryentity.billid", "billentry.id", "entryentity.billentryid", "billentry.seq",
				"entryentity.billentryseq", "billno", "entryentity.billnumber", "biztime", "entryentity.billdate",
				"'pm_purorderbill'", "entryentity.billtype", "'B'", "entryentity.invtype", "'bos_org'",
				"entryentity.owertype"));
		// Saved only after their rows are added, since row does not save.
		save(demandModel);
		save(supplyModel);

		DynamicObject rule = obj("botp_convertrule", "id", "req2advice", "number", "REQ2ADV", "enabled", "1", "source",
				REQ_BILL, "target", ADVICE);
		// Source and target field pairs of the conversion rule; billentry.qty becomes the advice
		// quantity.
		String[] ruleMap = {"org", "org", "id", "entryentity.demandbillid", "billentry.id", "entryentity.demandbillentryid",
				"org", "entryentity.demandorg", "billentry.material", "entryentity.material", "billentry.baseunit",
				"entryentity.baseunit", "billentry.qty", "entryentity.adviseqty"};
		for (int i = 0; i < ruleMap.length; i += 2) {
			row(rule, "fieldmap", "sourcefield", ruleMap[i], "targetfield", ruleMap[i + 1]);
		}
		save(rule);

		// A supply strategy listing org 100 as stock org with priority 1.
		DynamicObject strategy = obj("im_invsupplystrategy", "id", 801L, "number", "ST", "enable", "1");
		row(strategy, "orgentry", "stockorg", org, "priority", 1);
		// The scheme's mapping dimension contains only the material field, and its demand and
		// supply models are the two saved above.
		DynamicObject scheme = obj("balanceinv_scheme", "id", SCHEME, "number", "S1", "name", "Scheme 1", "enable", "1",
				"balanceinvorg", org, "mappingdimen", fieldMap(700L, "balanceinv_demandbill", "entryentity.material",
						"entryentity.material"), "demandmodel", demandModel, "supplymodel", supplyModel);
		row(scheme, "orgentryentity", "demandorg", org, "invstrategy", strategy);
		// Demand is ranked by entry seq ascending, so E1 comes before E2.
		row(scheme, "dempriorityentry", "entrydemandlogo", "entryentity.billentryseq", "sorttype", "asc");
		// Requirement bills are the demand source and are converted by the rule above; stock and
		// purchase orders are the two supply sources below.
		row(scheme, "demandsrcentry", "demandsrc", entity(REQ_BILL), "deminbalanceinv", true, "demoutputbotp", rule);
		row(scheme, "supplysrcentry", "supplysrc", entity("im_inv_realbalance"), "supplyinbalanceinv", true);
		row(scheme, "supplysrcentry", "supplysrc", entity("pm_purorderbill"), "supplyinbalanceinv", true);
		return save(scheme);
	}
}
