package kd.scmc.im.business.helper.directTran;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvschemeConsts;

/** The audited direct-delivery purchase-in bill generates, then deletes, its sales-out bill. */
class InvDirectTranTest {
	/**
	 * A fixed date lets the test assert that the book date is copied exactly onto the sales-out
	 * bill.
	 */
	private final Date bookDate = new Date(1_700_000_000_000L);
	private DynamicObject purIn;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// This adds the billhead_lk collection to im_saloutbill so the generated bill can hold its
		// link to the source, asserted below.
		EntityMetadataCache.getDataEntityType("im_saloutbill")
				.registerProperty(new DynamicCollectionProperty("billhead_lk", new DynamicObjectType("billhead_lk")));
		DynamicObject rule = save("botp_convertrule", "id", 1132676586621900800L, "source", "sm_salorder", "target",
				"im_saloutbill", "enabled", true);
		String[][] fieldMap = { { "id", "billentry.mainbillid" }, { "id", "billentry.mainbillentryid" },
				{ "material", "material" }, { "material", "materialmasterid" }, { "baseunit", "baseunit" },
				{ "unit", "unit" } };
		for (String[] f : fieldMap) {
			DynamicObject row = rule.getDynamicObjectCollection("fieldmap").addNew();
			// Of the two "id" mappings, only a target ending in "billid" reads the head id. For
			// example, "billentry.mainbillid" reads "id", but "billentry.mainbillentryid" ends in
			// "entryid" and reads "billentry.id". The other source fields take the "billentry."
			// prefix.
			row.set("sourcefield", "id".equals(f[0]) && f[1].endsWith("billid") ? "id" : "billentry." + f[0]);
			// Targets already under "billentry." stay as they are, so "materialmasterid" becomes
			// "billentry.materialmasterid".
			row.set("targetfield", f[1].startsWith("billentry.") ? f[1] : "billentry." + f[1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { rule });
		// Unit 2 has precision 2, and material 500 converts from unit 1 to unit 2 with 1/2. Row
		// 202's base quantity 6 is asserted to give qty 3.00.
		DynamicObject base = save("bd_measureunits", "id", 1L, "precision", 0L);
		DynamicObject unit = save("bd_measureunits", "id", 2L, "precision", 2L, "precisionaccount", 1L);
		save("bd_measureunitconv", "material", 500L, "srcunit", 1L, "desunit", 2L, "numerator", BigDecimal.ONE,
				"denominator", new BigDecimal(2));
		DynamicObject order = save("sm_salorder", "id", 400L);
		entry(order, 401L, "material", save("bd_material", "id", 500L), "baseunit", base, "unit", unit);
		entry(order, 402L, "material", save("bd_material", "id", 600L, "enableserial", true), "baseunit", base,
				"unit", base);
		DynamicObject po = save("pm_purorderbill", "id", 300L);
		entry(po, 301L, "salbillid", 400L, "salbillentryid", 401L);
		entry(po, 302L, "salbillid", 400L, "salbillentryid", 402L);
		DynamicObject wh11 = save("bd_warehouse", "id", 11L);
		DynamicObject wh12 = save("bd_warehouse", "id", 12L);
		// Status "C" and supplytrans true are the two conditions the second test breaks.
		purIn = save("im_purinbill", "id", 200L, "billno", "CGRK-1", "supplytrans", true, "billstatus", "C",
				"bookdate", bookDate);
		// Each row holds {entry id, purchase-order row, base quantity, warehouse}. seq is id −
		// 200, so 201 gets 1.
		Object[][] purInRows = { { 201L, 301L, 4, wh11 }, { 202L, 301L, 6, wh12 }, { 203L, 302L, 1, wh11 } };
		for (Object[] r : purInRows) {
			entry(purIn, (Long) r[0], "seq", (Long) r[0] - 200, "mainbillid", 300L, "mainbillentryid", r[1], "baseqty",
					new BigDecimal((Integer) r[2]), "warehouse", r[3]);
		}
		DynamicObject sn = save("sbs_billsnrelation", "billtype", "im_purinbill", "entrykey", "billentry", "billid",
				200L, "entryid", 203L);
		entry(sn, 1L, "snnumber", "SN-1");
		// a draft sales-out bill of an earlier try
		entry(save("im_saloutbill", "billstatus", "A", "invscheme", InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT),
				1L, "srcbillid", 200L);
	}

	/**
	 * values alternate field name and value, so an odd count reads past the end. Serial relations
	 * use entryentity and every other bill uses billentry. The whole bill is saved after each
	 * added row.
	 */
	private static void entry(DynamicObject bill, long id, Object... values) {
		DynamicObject row = bill.getDynamicObjectCollection(bill.getDataEntityType().getName()
				.equals("sbs_billsnrelation") ? "entryentity" : "billentry").addNew();
		row.set("id", id);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	@Test
	void salesOutBillIsGeneratedSplitByPurchaseRowsAndDeleted() {
		HandleResult result = InvDirectTranHelper.createSaleOutBill(purIn);

		assertTrue(result.isSuccess(), result.getMsg());
		// Only one sales-out bill is found, so the draft left by setUp is not kept beside the new
		// one.
		DynamicObject[] outs = BusinessDataServiceHelper.load("im_saloutbill", null, null);
		assertEquals(1, outs.length);
		DynamicObject out = outs[0];
		assertEquals("C", out.getString("billstatus"));
		assertTrue(out.getBoolean("supplytrans"));
		assertEquals(bookDate, out.getDate("bookdate"));
		assertEquals(200L, out.getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
		DynamicObjectCollection rows = out.getDynamicObjectCollection("billentry");
		// the sales-order line of purchase rows 201 and 202 gives two rows, the one of 203 one row
		long[][] expected = { { 201, 1, 4, 11 }, { 203, 3, 1, 11 }, { 202, 2, 6, 12 } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], rows.get(i).getLong("srcbillentryid"));
			assertEquals(expected[i][1], rows.get(i).getLong("seq"));
			assertEquals(expected[i][2], rows.get(i).getBigDecimal("baseqty").intValue());
			assertEquals(expected[i][3], rows.get(i).getLong("warehouse"));
		}
		assertEquals(new BigDecimal("3.00"), rows.get(2).getBigDecimal("qty"));
		// The relation is found by the sales-out type and the id of the row that came from
		// purchase row 203.
		DynamicObject sn = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", null, new QFilter("billtype", "=",
				"im_saloutbill").and("entryid", "=", rows.get(1).getPkValue()).toArray());
		assertEquals("SN-1", sn.getDynamicObjectCollection("entryentity").get(0).getString("snnumber"));

		assertTrue(InvDirectTranHelper.deleteSaleOutBill(out).isSuccess());
		assertNull(BusinessDataServiceHelper.loadSingle(out.getPkValue(), "im_saloutbill"));
	}

	@Test
	void onlyAuditedDirectDeliveryPurchaseBillsAreHandled() {
		purIn.set("billstatus", "B");
		HandleResult result = InvDirectTranHelper.createSaleOutBill(purIn);
		assertFalse(result.isSuccess());
		assertEquals("单据状态不是已审核。", result.getMsg());
		purIn.set("supplytrans", false);
		// Status is still "B" here, yet the direct-type message is returned, so the direct-type
		// check comes before the status check.
		assertEquals("单据不是直运类型。", InvDirectTranHelper.createSaleOutBill(purIn).getMsg());
	}
}
