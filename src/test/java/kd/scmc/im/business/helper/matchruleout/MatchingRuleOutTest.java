/*
 * Runs matching-rule outbound through the newer helper in three ways. It works on a bill view's
 * selected rows, in two steps through a confirm box and its callback, and on a bare bill object
 * that returns plain result maps. The setup registers the balance and bill types and a rule
 * ordering balances by expiry date ascending. It also saves an inventory-query config whose rows
 * map balance columns to bill columns, and stock of M1 in two lots and of M2 in one. Each test
 * picks the config's shortage handling, whether "match" or "popconfirm" and whether a shortage row
 * is kept, and checks how rows are split and what the page cache holds.
 */
package kd.scmc.im.business.helper.matchruleout;

import static kd.scmc.im.business.HostData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Matching-rule outbound from the view, through the confirm box, and from a bill object. */
class MatchingRuleOutTest {
	private static final String BILL = "im_matchbill";
	private static final long ORG = 7_000_000_001L;
	private static final long M1 = 7_000_000_011L;
	private static final long M2 = 7_000_000_012L;
	private static final long WH = 7_000_000_021L;
	private static final long UNIT = 7_000_000_031L;

	private static void save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
	}

	/**
	 * A balance record whose qty and baseqty are equal and have nothing locked, so the whole
	 * amount is available.
	 */
	private static void stock(long id, long material, String lot, String expiry, String qty) {
		save(obj("im_inv_realbalance", "id", id, "org", ORG, "material", material, "warehouse", WH, "lotnum", lot,
				"expirydate", expiry == null ? null : java.sql.Date.valueOf(expiry), "qty", new BigDecimal(qty),
				"lockqty", new BigDecimal("0.00"), "baseqty", new BigDecimal(qty), "lockbaseqty", new BigDecimal("0.00")));
	}

	/**
	 * srcbillcol and srcbillcolno get the same bill column path.
	 */
	private static void cfgRow(DynamicObjectCollection rows, String invCol, String billCol, boolean filter,
			boolean update, boolean mustInput, int order) {
		DynamicObject row = rows.addNew();
		row.set("invacccol", invCol);
		row.set("srcbillcol", billCol);
		row.set("srcbillcolno", billCol);
		row.set("qfilter", filter);
		row.set("update", update);
		row.set("fieldmustinput", mustInput);
		row.set("returnorder", order);
	}

	/**
	 * matchShortage and saveShortageRow decide what happens when stock runs out. The quantity
	 * field avbqty is mapped to the bill's qty.
	 */
	private static void config(String matchShortage, boolean saveShortageRow) {
		DynamicObject cfg = obj("im_invqueryconf", "id", 7_000_000_041L, "srcbillobj", BILL, "srcbillentry",
				"billentry", "operatekey", "matchout", "enable", "1", "matchshortage", matchShortage, "saveshortagerow",
				saveShortageRow, "proqtyfield", "avbqty");
		DynamicObjectCollection rows = cfg.getDynamicObjectCollection("entryentity");
		// org and material filter the balances and must be entered. warehouse, lot, expiry and qty
		// are written back to the bill, and unit is neither filtered nor written.
		cfgRow(rows, "org", "org", true, false, true, 100);
		cfgRow(rows, "material", "billentry.material", true, true, true, 95);
		cfgRow(rows, "warehouse", "billentry.warehouse", false, true, false, 90);
		cfgRow(rows, "lotnum", "billentry.lotnumber", false, true, false, 85);
		cfgRow(rows, "expirydate", "billentry.expirydate", false, true, false, 85);
		cfgRow(rows, "unit", "billentry.unit", false, false, false, 85);
		cfgRow(rows, "avbqty", "billentry.qty", false, true, false, 15);
		save(cfg);
	}

	@BeforeEach
	void hostData() {
		MemoryStore.clear();
		MainEntityType bal = new MainEntityType("im_inv_realbalance");
		bal.registerProperty(new BasedataProp("org", "bos_org"));
		bal.registerProperty(new BasedataProp("material", "bd_material"));
		bal.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		bal.registerProperty(new TextProp("lotnum"));
		bal.registerProperty(new DateProp("expirydate"));
		// The base and second-unit quantity fields are declared along with qty, so each of them
		// can be read from a balance record.
		for (String qty : new String[] { "qty", "lockqty", "baseqty", "lockbaseqty", "qty2nd", "lockqty2nd" }) {
			bal.registerProperty(new DecimalProp(qty));
		}
		EntityMetadataCache.putDataEntityType(bal);
		MainEntityType bill = new MainEntityType(BILL);
		bill.registerProperty(new BasedataProp("org", "bos_org"));
		EntryType entry = new EntryType("billentry");
		entry.setAlias("t_im_matchbillentry");
		entry.registerProperty(new BasedataProp("material", "bd_materialinventoryinfo"));
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		entry.registerProperty(new BasedataProp("unit", "bd_measureunits"));
		entry.registerProperty(new TextProp("lotnumber"));
		entry.registerProperty(new DateProp("expirydate"));
		entry.registerProperty(new DecimalProp("qty"));
		bill.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(bill);

		// A single ordering step: im_inv_realbalance by expirydate ascending, with empty-value
		// handling "A". One test switches that to "C".
		DynamicObject rule = obj("bd_matchout_rule", "id", 7_000_000_051L, "name", "near expiry first");
		DynamicObject order = rule.getDynamicObjectCollection("entryentity").addNew();
		order.set("seq", 1);
		order.set("source", "im_inv_realbalance");
		order.set("srccol", "expirydate");
		order.set("type", "asc");
		order.set("valueouttype", "A");
		save(rule, obj("bos_org", "id", ORG, "number", "I7"), obj("bd_warehouse", "id", WH, "number", "W1"),
				obj("bd_measureunits", "id", UNIT, "number", "PCS", "precision", 2));
		for (long m : new long[] { M1, M2 }) {
			DynamicObject master = obj("bd_material", "id", m, "number", "M" + m % 10, "name", "material " + m % 10);
			// Both materials are lot-enabled and share the same rule.
			save(obj("bd_materialinventoryinfo", "id", m, "masterid", master, "enablelot", true, "outboundrule", rule));
		}
		// M1 has L2 (10.00, 2027-06-30) and L1 (4.00, 2027-01-31); M2 has only L3 (3.00).
		stock(7_000_000_061L, M1, "L2", "2027-06-30", "10.00");
		stock(7_000_000_062L, M1, "L1", "2027-01-31", "4.00");
		stock(7_000_000_063L, M2, "L3", "2027-03-31", "3.00");
	}

	/**
	 * Each rows element is {material id or null, qty string}; row ids start at 7_000_000_101, and
	 * a null id leaves the row without a material.
	 */
	private static DynamicObject bill(Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("org", BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
		long id = 7_000_000_100L;
		for (Object[] r : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", ++id);
			row.set("material", r[0] == null ? null : BusinessDataServiceHelper.loadSingle(r[0], "bd_materialinventoryinfo"));
			row.set("unit", BusinessDataServiceHelper.loadSingle(UNIT, "bd_measureunits"));
			row.set("qty", new BigDecimal((String) r[1]));
		}
		return bill;
	}

	private static FormView view(DynamicObject bill) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(BILL);
		return new FormView(param, new BillModel(EntityMetadataCache.getDataEntityType(BILL), bill));
	}

	/**
	 * Digest of a row as "material id mod 10/lot/qty/W or null".
	 */
	private static String row(DynamicObjectCollection rows, int i) {
		DynamicObject r = rows.get(i);
		return r.getDynamicObject("material").getLong("id") % 10 + "/" + r.getString("lotnumber") + "/"
				+ r.getBigDecimal("qty").setScale(2) + "/" + (r.getDynamicObject("warehouse") == null ? null : "W");
	}

	@Test
	void viewRowsSplitOverStockInExpiryOrderAndKeepAShortageRow() {
		config("match", true);
		DynamicObject bill = bill(new Object[] { M1, "6.00" }, new Object[] { M2, "5.00" });
		FormView view = view(bill);

		MatchingRuleOutNewHelper.execMatchingFromView(new AbstractBillPlugIn() {
		}, BILL, "billentry", "matchout", view, Arrays.asList(0, 1));

		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		// M1's 6.00 splits into L1 4.00, the nearest expiry, and L2 2.00. M2's 5.00 gets L3's
		// 3.00, and with saveShortageRow on, a fourth row keeps the missing 2.00 with no lot and
		// no warehouse.
		assertEquals(4, rows.size());
		assertEquals("1/L1/4.00/W", row(rows, 0));
		assertEquals("1/L2/2.00/W", row(rows, 1));
		assertEquals("2/L3/3.00/W", row(rows, 2));
		assertEquals("2//2.00/null", row(rows, 3));
		assertEquals(7_000_000_101L, rows.get(0).getPkValue());
		// The first row keeps its id, and L2's balance has 10 minus 2, which is 8.00, left in the
		// page cache.
		assertEquals(new BigDecimal("8.00"), MatchingRuleOutPageCache.getRemainQtyByPageCache(view, 7_000_000_061L));
	}

	@Test
	void shortStockAsksFirstAndOnlyYesWritesTheRows() {
		config("popconfirm", false);
		FormView view = view(bill(new Object[] { M1, "6.00" }, new Object[] { M2, "5.00" }));
		AbstractBillPlugIn plugin = new AbstractBillPlugIn() {
		};

		MatchingRuleOutNewHelper.execMatchingFromView(plugin, BILL, "billentry", "matchout", view, Arrays.asList(0, 1));
		// Under "popconfirm" a shortage raises one confirm before any row is written. The detail
		// names the second row and its 2.00 shortfall.
		assertEquals(1, view.getConfirms().size());
		FormView.Confirm confirm = view.getConfirms().get(0);
		assertTrue(confirm.detail.contains("第2行") && confirm.detail.contains("2.00"));
		assertEquals("", view.getModel().getValue("lotnumber", 0));

		// The callback key "cb_matchruleout_new" routes the answer to this helper. No writes
		// nothing: L3 has no cache entry and the second row's lot stays empty.
		MatchingRuleOutNewHelper.confirmCallBack(view,
				new MessageBoxClosedEvent(plugin, "cb_matchruleout_new", MessageBoxResult.No, confirm.customValue));
		assertNull(MatchingRuleOutPageCache.getRemainQtyByPageCache(view, 7_000_000_063L));
		assertEquals("", view.getModel().getValue("lotnumber", 1));

		MatchingRuleOutNewHelper.confirmCallBack(view,
				new MessageBoxClosedEvent(plugin, "cb_matchruleout_new", MessageBoxResult.Yes, confirm.customValue));
		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		// Yes writes the matched rows only; no shortage row is added because saveShortageRow is
		// off here.
		assertEquals(3, rows.size());
		assertEquals("1/L1/4.00/W", row(rows, 0));
		assertEquals("1/L2/2.00/W", row(rows, 1));
		assertEquals("2/L3/3.00/W", row(rows, 2));
		// the split row has its own id and a date
		assertNotEquals(rows.get(0).getPkValue(), rows.get(1).getPkValue());
		// The split row takes L2's expiry date from the balance.
		assertEquals(java.sql.Date.valueOf("2027-06-30"), new java.sql.Date(rows.get(1).getDate("expirydate").getTime()));
	}

	@Test
	void aRuleThatPutsEmptyExpiryDatesLastMatchesTheDatedLotsFirst() {
		config("match", true);
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(7_000_000_051L, "bd_matchout_rule");
		// Handling "C" is set on the expiry step, and L0 is added with no expiry date and 10.00,
		// enough to cover the whole row.
		rule.getDynamicObjectCollection("entryentity").get(0).set("valueouttype", "C");
		save(rule);
		stock(7_000_000_064L, M1, "L0", null, "10.00");
		FormView view = view(bill(new Object[] { M1, "6.00" }));

		MatchingRuleOutNewHelper.execMatchingFromView(new AbstractBillPlugIn() {
		}, BILL, "billentry", "matchout", view, Arrays.asList(0));

		DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
		assertEquals(2, rows.size());
		// L0 is passed over: the 6.00 still comes from L1 and then L2, so the lot without a date
		// sorts after the dated ones.
		assertEquals("1/L1/4.00/W", row(rows, 0));
		assertEquals("1/L2/2.00/W", row(rows, 1));
	}

	@SuppressWarnings("unchecked")
	@Test
	void billObjectRowsShareStockNetOfReservationsAndARowWithoutMaterialGetsItsError() {
		config("match", false);
		// An enabled "PHLK001" parameter record and a reservation of 2.00 on L2's balance make the
		// match use stock net of reservations. L2 therefore offers 8.00.
		save(obj("sbs_scmcapplevelparam", "id", 7_000_000_071L, "number", "PHLK001", "enable", true),
				obj("msmod_reserve_bal_sp", "id", 7_000_000_072L, "invid", 7_000_000_061L, "baseqty",
						new BigDecimal("2.00"), "qty", new BigDecimal("2.00"), "qty2nd", new BigDecimal("0.00")));
		// Two rows for M1 (5.00 and 10.00) share the same lots, and a third row has no material.
		DynamicObject bill = bill(new Object[] { M1, "5.00" }, new Object[] { M1, "10.00" },
				new Object[] { null, "1.00" });

		// Returns one map per bill row, with entryInfo, plusQty and errMsg entries read below.
		List<Map<String, Object>> result = MatchingRuleOutNewHelper.getMatchingResultFromDynobj(BILL, "billentry",
				"matchout", bill, bill.getDynamicObjectCollection("billentry"));

		assertEquals(3, result.size());
		List<Map<String, Object>> first = (List<Map<String, Object>>) result.get(0).get("entryInfo");
		assertEquals(2, first.size());
		assertEquals("L1", first.get(0).get("lotnumber"));
		assertEquals(new BigDecimal("4.00"), first.get(0).get("qty"));
		assertEquals(7_000_000_101L, first.get(0).get("entryId"));
		assertEquals(new BigDecimal("1.00"), first.get(1).get("qty"));
		// Row one is 5.00: L1 gives 4.00, keeping entryId 101, and L2 gives 1.00, so plusQty, the
		// amount still missing, is zero.
		assertEquals(BigDecimal.ZERO.setScale(2), result.get(0).get("plusQty"));
		List<Map<String, Object>> second = (List<Map<String, Object>>) result.get(1).get("entryInfo");
		assertEquals(1, second.size());
		assertEquals(new BigDecimal("7.00"), second.get(0).get("qty"));
		// Row two is 10.00 and finds only 8 minus 1, which is 7.00, left in L2, so 3.00 is still
		// missing.
		assertEquals(new BigDecimal("3.00"), result.get(1).get("plusQty"));
		// The row without a material gets an error naming the third row instead of a match.
		assertTrue(((String) result.get(2).get("errMsg")).contains("第3行"));
	}
}
