/*
 * Covers two ways CalCostHelper fills bill costs from configuration rows. setImBillCalCost reads
 * an im_costpriceconf for the bill entity and operation and copies mapped fields from main-account
 * cal_costrecord rows, paired here with bill entries by entry id. It refuses bills outside the
 * config's filter. queryPrice reads an im_priceconf, looks up external prices through the
 * cal_bizbillfieldmap field map, and writes a price and a formula amount, refusing bills of orgs
 * outside the config's range. Both take the map built by param.
 */
package kd.scmc.im.business.helper.calcost;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Actual cost from the cost records and unit cost from the price service, by configuration. */
class CalCostTest {

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
	}

	/** A bill of the entity in org, one entry row per {entry id, quantity}. */
	private static DynamicObject bill(String entity, String billNo, long org, long[][] rows) {
		DynamicObject bill = save(entity, "billno", billNo, "org", obj("bos_org", "id", org));
		for (long[] r : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", r[0]);
			// seq is the row's 1-based position, read from the collection size after addNew. Every
			// row gets material 101, the one cal_extprice prices.
			row.set("seq", (long) bill.getDynamicObjectCollection("billentry").size());
			row.set("material", obj("bd_material", "id", 101L));
			row.set("qty", BigDecimal.valueOf(r[1]));
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * Builds the shared parameter map for the audit operation with fromDatabase TRUE. The bill ids
	 * go into a set, so a repeated id collapses to one.
	 */
	private static Map<String, Object> param(String entity, Object... billIds) {
		Map<String, Object> param = new HashMap<>();
		param.put("entityName", entity);
		param.put("operationKey", "audit");
		param.put("billIds", new HashSet<>(Arrays.asList(billIds)));
		param.put("fromDatabase", Boolean.TRUE);
		return param;
	}

	@Test
	void actualCostIsCopiedFromTheCostRecordsOfMatchedEntries() {
		// The qty > 0 formula sets which bills are in range. Each mapping row copies a record
		// field entry.X into billentry.X.
		DynamicObject config = save("im_costpriceconf", "imbill", "im_costoutbill", "operation", "audit", "enable", true,
				"billentrykey", "billentry", "filterformula_tag", "qty > 0", "iscostmainaccount", true);
		for (String field : new String[] { "actualcost", "unitactualcost" }) {
			DynamicObject map = config.getDynamicObjectCollection("costcolsmapentry").addNew();
			map.set("costrecordfieldkey", "entry." + field);
			map.set("imbillfieldkey", "billentry." + field);
		}
		SaveServiceHelper.save(new DynamicObject[] { config });
		DynamicObject record = save("cal_costrecord", "bizentityobject", "im_costoutbill", "costaccount",
				save("cal_costaccount", "ismainaccount", true));
		// Each triple is {bill entry id, actualcost, unitactualcost}; for example {12, 50, 5}
		// feeds entry 12 with 50 and 5.
		long[][] costs = { { 11, 30, 3 }, { 12, 50, 5 }, { 21, 80, 4 } };
		for (long[] c : costs) {
			DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
			row.set("bizbillentryid", c[0]);
			row.set("actualcost", BigDecimal.valueOf(c[1]));
			row.set("unitactualcost", BigDecimal.valueOf(c[2]));
		}
		SaveServiceHelper.save(new DynamicObject[] { record });
		DynamicObject b1 = bill("im_costoutbill", "OUT-1", 1L, new long[][] { { 11, 10 }, { 12, 10 } });
		DynamicObject b2 = bill("im_costoutbill", "OUT-2", 1L, new long[][] { { 21, 20 } });
		// OUT-3's only row has qty 0, which fails qty > 0.
		DynamicObject b3 = bill("im_costoutbill", "OUT-3", 1L, new long[][] { { 31, 0 } });

		KDBizException e = assertThrows(KDBizException.class,
				() -> CalCostHelper.setImBillCalCost(param("im_costoutbill", b1.getPkValue(), b3.getPkValue())));
		assertEquals("“OUT-3”不在成本配置的数据范围，获取成本失败。", e.getMessage());

		CalCostHelper.setImBillCalCost(param("im_costoutbill", b1.getPkValue(), b2.getPkValue()));
		DynamicObjectCollection rows1 = BusinessDataServiceHelper.loadSingle(b1.getPkValue(), "im_costoutbill")
				.getDynamicObjectCollection("billentry");
		// Expected copies are entry 12's actualcost 50, entry 11's unit cost 3, and 80 for OUT-2's
		// entry 21.
		assertEquals(new BigDecimal(50), rows1.get(1).getBigDecimal("actualcost"));
		assertEquals(new BigDecimal(3), rows1.get(0).getBigDecimal("unitactualcost"));
		assertEquals(new BigDecimal(80), BusinessDataServiceHelper.loadSingle(b2.getPkValue(), "im_costoutbill")
				.getDynamicObjectCollection("billentry").get(0).getBigDecimal("actualcost"));
	}

	@Test
	void unitCostAndAmountAreSetForBillsOfTheApplicableOrgs() {
		// Builds metadata for im_costpricebill before any bill is created. It sets org as the main
		// org and gives billentry rows material, qty, price and amount properties for queryPrice
		// to write.
		MainEntityType type = new MainEntityType("im_costpricebill");
		type.setMainOrg("org");
		type.registerProperty(new BasedataProp("org", "bos_org"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("material", "bd_material"));
		entry.registerProperty(new DecimalProp("qty"));
		entry.registerProperty(new PriceProp("price", null));
		entry.registerProperty(new AmountProp("amount"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);

		// Prices come from price object P1 into billentry.price, and the amount follows the
		// formula qty * price.
		DynamicObject config = save("im_priceconf", "imbill", "im_costpricebill", "operation", "audit", "enable", true,
				"billentrykey", "billentry", "priceobject", "P1", "pricefieldkey", "billentry.price");
		DynamicObject calc = config.getDynamicObjectCollection("amountcalentry").addNew();
		calc.set("amountfieldkey", "billentry.amount");
		calc.set("formulascript_tag", "qty * price");
		// The config applies to org 1 including its sub-orgs.
		DynamicObject applyOrg = config.getDynamicObjectCollection("orgentry").addNew();
		applyOrg.set("org", obj("bos_org", "id", 1L));
		applyOrg.set("isincludesuborg", true);
		SaveServiceHelper.save(new DynamicObject[] { config });
		DynamicObject view = save("bos_org_structureview", "number", "15", "isdefault", "1");
		// In the default view, long number "01!02" places org 2 under org 1 while org 3 stands
		// apart. So IN-2 is in range through the sub-org flag and IN-3 is not.
		for (Object[] org : new Object[][] { { 1L, "01" }, { 2L, "01!02" }, { 3L, "03" } }) {
			save("bos_org_structure", "org", org[0], "longnumber", org[1], "view", view, "isfreeze", false);
		}
		DynamicObject fieldMap = save("cal_bizbillfieldmap", "bizentity", "im_costpricebill");
		DynamicObject mapRow = fieldMap.getDynamicObjectCollection("entryentity").addNew();
		// Material is the only mapped field, so the price lookup uses material 101.
		mapRow.set("billfield", "material");
		mapRow.set("calfield", "material");
		SaveServiceHelper.save(new DynamicObject[] { fieldMap });
		save("cal_extprice", "priceobject", "P1", "material", obj("bd_material", "id", 101L), "price",
				new BigDecimal("2.5"), "currency", obj("bd_currency", "id", 1L));
		DynamicObject b1 = bill("im_costpricebill", "IN-1", 1L, new long[][] { { 41, 3 } });
		DynamicObject b2 = bill("im_costpricebill", "IN-2", 2L, new long[][] { { 51, 2 }, { 52, 4 } });
		DynamicObject b3 = bill("im_costpricebill", "IN-3", 3L, new long[][] { { 61, 1 } });

		KDBizException e = assertThrows(KDBizException.class,
				() -> CalCostHelper.queryPrice(param("im_costpricebill", b1.getPkValue(), b3.getPkValue())));
		assertEquals("[IN-3]不在单位成本配置的适用组织范围内，获取单位成本失败。", e.getMessage());

		CalCostHelper.queryPrice(param("im_costpricebill", b1.getPkValue(), b2.getPkValue()));
		DynamicObject row = BusinessDataServiceHelper.loadSingle(b2.getPkValue(), "im_costpricebill")
				.getDynamicObjectCollection("billentry").get(1);
		// Row 52 has qty 4, so 4 × 2.5 gives 10.00. IN-1's row 41 has qty 3, giving 3 × 2.5 =
		// 7.50.
		assertEquals(new BigDecimal("2.5000"), row.getBigDecimal("price"));
		assertEquals(new BigDecimal("10.00"), row.getBigDecimal("amount"));
		assertEquals(new BigDecimal("7.50"), BusinessDataServiceHelper.loadSingle(b1.getPkValue(), "im_costpricebill")
				.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount"));
	}
}
