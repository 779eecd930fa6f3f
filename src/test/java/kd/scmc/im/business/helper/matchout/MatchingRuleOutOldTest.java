/*
 * Drives the older matching-rule outbound helpers on a bill view whose selected rows are split
 * over lot stock. Each test declares a bill type with a billentry entry. The inventory fields
 * carry a prefix, "out" on the plain bill and none on the conversion bill. The setup stocks lot
 * material M1 in two lots with different expiry dates, plus a non-lot material M3. The tests show
 * rows taking the nearest expiry first, the page cache tracking what is left per balance record,
 * and the conversion helper asking before it inserts what stock there is.
 */
package kd.scmc.im.business.helper.matchout;

import static kd.scmc.im.business.HostData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;

/** The older matching-rule outbound of bills and of conversion bills (material outbound rules). */
class MatchingRuleOutOldTest {
	/**
	 * M1 is lot- and shelf-life-managed; M3 has lots off.
	 */
	private static final long ORG = 6_000_000_001L;
	private static final long M1 = 6_000_000_011L;
	private static final long M3 = 6_000_000_013L;
	private static final long WH = 6_000_000_021L;
	private static final long UNIT = 6_000_000_031L;
	private static final long INVTYPE = 6_000_000_032L;
	private static final long INVSTATUS = 6_000_000_033L;

	/**
	 * Each lot gets a real-balance record and a lot-tracking record, whose id is the balance id
	 * plus 100, with the expiry date used for ordering. lockqty is zero, so the whole qty is
	 * available.
	 */
	private static void stock(long id, String lot, String expiry, String qty) {
		SaveServiceHelper.save(new DynamicObject[] { obj("im_inv_realbalance", "id", id, "org", ORG, "material", M1,
				"warehouse", WH, "lotnum", lot, "unit", UNIT, "invtype", INVTYPE, "invstatus", INVSTATUS,
				"ownertype", "bos_org", "owner", ORG, "keepertype", "bos_org", "keeper", ORG, "qty",
				new BigDecimal(qty), "lockqty", new BigDecimal("0.00")),
				obj("im_lotintrack", "id", id + 100, "org", ORG, "material", M1, "lotnumber", lot, "producedate",
						java.sql.Date.valueOf("2026-01-01"), "expirydate", java.sql.Date.valueOf(expiry), "biztime",
						java.sql.Date.valueOf("2026-02-01")) });
	}

	/**
	 * The prefix goes in front of the inventory type, status, owner and keeper fields so the same
	 * entry layout serves both bill types.
	 */
	private static void declare(String bill, String prefix) {
		MainEntityType type = new MainEntityType(bill);
		type.registerProperty(new BasedataProp("org", "bos_org"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("material", "bd_materialinventoryinfo"));
		entry.registerProperty(new BasedataProp("unit", "bd_measureunits"));
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		entry.registerProperty(new BasedataProp(prefix + "invtype", "bd_invtype"));
		entry.registerProperty(new BasedataProp(prefix + "invstatus", "bd_invstatus"));
		entry.registerProperty(new TextProp(prefix + "ownertype"));
		entry.registerProperty(new BasedataProp(prefix + "owner", "bos_org"));
		entry.registerProperty(new TextProp(prefix + "keepertype"));
		entry.registerProperty(new BasedataProp(prefix + "keeper", "bos_org"));
		entry.registerProperty(new TextProp("lotnumber"));
		entry.registerProperty(new DateProp("producedate"));
		entry.registerProperty(new DateProp("expirydate"));
		entry.registerProperty(new TextProp("noupdateinvfields"));
		entry.registerProperty(new DecimalProp("qty"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);
	}

	@BeforeEach
	void hostData() {
		// Emptied first so each test starts from the same two lots. L2 holds 10.00 and expires
		// 2027-06-30, while L1 holds 4.00 and expires 2027-01-31.
		MemoryStore.clear();
		SaveServiceHelper.save(new DynamicObject[] { obj("bos_org", "id", ORG, "number", "I6"),
				obj("bd_warehouse", "id", WH, "number", "W6"), obj("bd_measureunits", "id", UNIT, "precision", 2),
				obj("bd_invtype", "id", INVTYPE, "number", "T"), obj("bd_invstatus", "id", INVSTATUS, "number", "S"),
				obj("bd_material", "id", M1, "name", "lot material"),
				obj("bd_materialinventoryinfo", "id", M1, "masterid", obj("bd_material", "id", M1, "name",
						"lot material"), "enablelot", true, "enableshelflifemgr", true, "outboundrules", "B"),
				obj("bd_materialinventoryinfo", "id", M3, "masterid", obj("bd_material", "id", M3, "name", "plain"),
						"enablelot", false) });
		stock(6_000_000_041L, "L2", "2027-06-30", "10.00");
		stock(6_000_000_042L, "L1", "2027-01-31", "4.00");
	}

	/**
	 * Each rows element is {material id, qty string}. Row ids start at 6_000_000_101. Owner and
	 * keeper are set to the bill's org, and the grid selects every row so the helper works on all
	 * of them.
	 */
	private static FormView view(String billType, String prefix, Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billType);
		bill.set("org", BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
		long id = 6_000_000_100L;
		for (Object[] r : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", ++id);
			row.set("material", BusinessDataServiceHelper.loadSingle(r[0], "bd_materialinventoryinfo"));
			row.set("unit", BusinessDataServiceHelper.loadSingle(UNIT, "bd_measureunits"));
			row.set("qty", new BigDecimal((String) r[1]));
			row.set(prefix + "invtype", BusinessDataServiceHelper.loadSingle(INVTYPE, "bd_invtype"));
			row.set(prefix + "invstatus", BusinessDataServiceHelper.loadSingle(INVSTATUS, "bd_invstatus"));
			row.set(prefix + "ownertype", "bos_org");
			row.set(prefix + "owner", bill.get("org"));
			row.set(prefix + "keepertype", "bos_org");
			row.set(prefix + "keeper", bill.get("org"));
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId(billType);
		FormView view = new FormView(param, new BillModel(EntityMetadataCache.getDataEntityType(billType), bill));
		EntryGrid grid = new EntryGrid("billentry");
		int[] selected = new int[rows.length];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = i;
		}
		grid.selectRows(selected);
		view.addControl(grid);
		return view;
	}

	/**
	 * An empty anonymous plug-in bound to the view, through which the helpers reach the view and
	 * its model.
	 */
	private static AbstractBillPlugIn plugin(FormView view) {
		AbstractBillPlugIn plugin = new AbstractBillPlugIn() {
		};
		plugin.setView(view);
		return plugin;
	}

	/**
	 * Digest of a row as "material id mod 10/lot/expiry/qty/W or null". For example 6_000_000_011
	 * gives "1".
	 */
	private static String row(DynamicObjectCollection rows, int i) {
		DynamicObject r = rows.get(i);
		return r.getDynamicObject("material").getLong("id") % 10 + "/" + r.getString("lotnumber") + "/"
				+ (r.getDate("expirydate") == null ? null : new java.sql.Date(r.getDate("expirydate").getTime()))
				+ "/" + r.getBigDecimal("qty").setScale(2) + "/" + (r.getDynamicObject("warehouse") == null ? null : "W");
	}

	@Test
	void billRowsTakeLotsNearestExpiryFirstAndPlainMaterialsStay() {
		declare("im_oldmatchbill", "out");
		FormView view = view("im_oldmatchbill", "out", new Object[] { M1, "6.00" }, new Object[] { M3, "1.00" });

		// A helper for a plain bill, run from a before-operation event for the "matchingrule"
		// operation.
		new MatchingRuleOutOldFormHelper(plugin(view), false)
				.matchingRuleOut(new BeforeDoOperationEventArgs(new EntityOperate("im_oldmatchbill", "matchingrule")));

		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		assertEquals(3, rows.size());
		assertEquals("1/L1/2027-01-31/4.00/W", row(rows, 0));
		assertEquals("1/L2/2027-06-30/2.00/W", row(rows, 1));
		// M1 needed 6.00: L1, nearest expiry, gives all 4.00 and L2 the remaining 2.00 in a new
		// row. M3 has no lots, so its row keeps an empty lot and no warehouse.
		assertEquals("3//null/1.00/null", row(rows, 2));
		// The first split row keeps the original row's id.
		assertEquals(6_000_000_101L, rows.get(0).getPkValue());
		// The remaining quantity of L2's balance in the page cache is 10.00 minus 2.00, which is
		// 8.00.
		assertEquals(new BigDecimal("8.00"), MatchingRuleOutPageCache.getRemainQtyByPageCache(view, 6_000_000_041L));
		assertTrue(view.getConfirms().isEmpty() && view.getErrors().isEmpty());
	}

	@Test
	void twoRowsOfOneMaterialShareALotAndTheSecondTakesWhatTheFirstLeft() {
		declare("im_oldmatchbill", "out");
		FormView view = view("im_oldmatchbill", "out", new Object[] { M1, "5.00" }, new Object[] { M1, "3.00" });

		new MatchingRuleOutOldFormHelper(plugin(view), false)
				.matchingRuleOut(new BeforeDoOperationEventArgs(new EntityOperate("im_oldmatchbill", "matchingrule")));

		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		// Row one (5.00) takes L1's 4.00 and 1.00 from L2. Row two (3.00) finds L1 empty and takes
		// 3.00 of L2's remaining 9.00.
		assertEquals(3, rows.size());
		assertEquals("1/L1/2027-01-31/4.00/W", row(rows, 0));
		assertEquals("1/L2/2027-06-30/1.00/W", row(rows, 1));
		assertEquals("1/L2/2027-06-30/3.00/W", row(rows, 2));
		assertEquals(new BigDecimal("0.00"), MatchingRuleOutPageCache.getRemainQtyByPageCache(view, 6_000_000_042L));
		// The page cache carries the usage across rows: L1 is 4 minus 4, which is 0, and L2 is 10
		// minus 1 minus 3, which is 6.
		assertEquals(new BigDecimal("6.00"), MatchingRuleOutPageCache.getRemainQtyByPageCache(view, 6_000_000_041L));
	}

	@SuppressWarnings("unchecked")
	@Test
	void conversionBillShortOfStockAsksAndInsertsWhatThereIsOnOk() {
		declare("im_disassemblebill", "");
		// 20.00 is needed against 14.00 in stock, so the conversion helper raises a confirm
		// instead of writing rows.
		FormView view = view("im_disassemblebill", "", new Object[] { M1, "20.00" });
		MatchingRuleOutOldTransFormHelper helper = new MatchingRuleOutOldTransFormHelper(plugin(view));

		helper.matchingRuleOut(new BeforeDoOperationEventArgs(new EntityOperate("im_disassemblebill", "matchingrule")));

		assertEquals(1, view.getConfirms().size());
		FormView.Confirm confirm = view.getConfirms().get(0);
		// The confirm names the material and the shortfall of 20 minus 14, which is 6.00. The
		// row's lot is still empty until the answer comes.
		assertTrue(confirm.detail.contains("lot material") && confirm.detail.contains("6.00"));
		assertEquals("", view.getModel().getValue("lotnumber", 0));

		// customValue is a JSON array of row maps; parsing it and passing it to insertEntry stands
		// in for pressing OK.
		List<Map<String, Object>> entryInfo = (List<Map<String, Object>>) (Object) JSON.parseArray(confirm.customValue,
				Map.class);
		helper.insertEntry(entryInfo, false, "im_disassemblebill");
		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		assertEquals(2, rows.size());
		assertEquals("1/L1/2027-01-31/4.00/W", row(rows, 0));
		// insertEntry writes what stock there is, L1 4.00 and L2 10.00, each in a row with its own
		// id.
		assertEquals("1/L2/2027-06-30/10.00/W", row(rows, 1));
		assertNotEquals(rows.get(0).getPkValue(), rows.get(1).getPkValue());
	}
}
