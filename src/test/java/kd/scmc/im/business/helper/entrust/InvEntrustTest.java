/*
 * Tests InvEntrustHelper.salOutBillWriteBack. Setup saves a unit conversion for material 500, one
 * record each of currency, exchange-rate table, settlement type and tax rate with id 7, and an
 * agency sales bill with rows 201–204. The test builds consignment sales-out bills and a map from
 * each sales-out entry id to agency entry ids and their quantities. The result, keyed by bill id,
 * gives each bill a status and message. A bill that succeeds is saved with the agency's book date
 * and settlement currency, and with rows split by agency row.
 */
package kd.scmc.im.business.helper.entrust;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvschemeConsts;

/** The consignment sales-out bill is split by the agency sales that settled it. */
class InvEntrustTest {
	private final Date outBookDate = new Date(1_700_000_000_000L);
	/**
	 * This differs from the sales-out date so the test can tell that the book date was replaced.
	 */
	private final Date agencyBookDate = new Date(1_700_500_000_000L);

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		save("bd_measureunitconv", "material", 500L, "srcunit", 1L, "desunit", 2L, "numerator", BigDecimal.ONE,
				"denominator", new BigDecimal(2));
		for (String entity : new String[] { "bd_currency", "bd_exratetable", "bd_settlementtype", "bd_taxrate" }) {
			save(entity, "id", 7L, "number", entity + "-7");
		}
		DynamicObject agency = save("sm_salesagency", "settlecurrency", obj("bd_currency", "id", 7L), "exratetable",
				obj("bd_exratetable", "id", 7L), "settletype", obj("bd_settlementtype", "id", 7L), "exchangerate",
				BigDecimal.ONE, "istax", true, "bizdate", agencyBookDate, "bookdate", agencyBookDate);
		for (long id = 201; id <= 204; id++) {
			DynamicObject row = agency.getDynamicObjectCollection("billentry").addNew();
			row.set("id", id);
			// The price is id − 190, so rows 201–204 cost 11–14. The split rows are asserted at
			// 11, 13 and 12.
			row.set("priceandtax", BigDecimal.valueOf(id - 190));
			row.set("taxrate", BigDecimal.ZERO);
			row.set("taxrateid", obj("bd_taxrate", "id", 7L));
		}
		SaveServiceHelper.save(new DynamicObject[] { agency });
	}

	/**
	 * Each row holds {entry id, base quantity}. seq is the row count after addNew, so rows number
	 * 1, 2 and so on. Unit 2 keeps 2 decimals and the second unit keeps 1. The second-unit
	 * quantity is twice the base quantity.
	 */
	private DynamicObject salOut(String billNo, long[][] entries) {
		DynamicObject bill = save("im_saloutbill", "billno", billNo, "billstatus", "A", "bookdate", outBookDate,
				"invscheme", obj("im_invscheme", "id", InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT));
		for (long[] e : entries) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", e[0]);
			row.set("seq", (long) bill.getDynamicObjectCollection("billentry").size());
			row.set("materialmasterid", obj("bd_material", "id", 500L));
			row.set("baseunit", obj("bd_measureunits", "id", 1L));
			DynamicObject unit = obj("bd_measureunits", "id", 2L);
			unit.set("precision", 2L);
			unit.set("precisionaccount", 1L);
			row.set("unit", unit);
			DynamicObject unit2nd = obj("bd_measureunits", "id", 3L);
			unit2nd.set("precision", 1L);
			row.set("unit2nd", unit2nd);
			row.set("baseqty", BigDecimal.valueOf(e[1]));
			row.set("qtyunit2nd", BigDecimal.valueOf(e[1] * 2));
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * Arguments come as flat pairs of agency entry id and quantity, and the LinkedHashMap keeps
	 * their order for the split.
	 */
	private static Map<Long, BigDecimal> qtys(long... agencyEntryAndQty) {
		Map<Long, BigDecimal> qtys = new LinkedHashMap<>();
		for (int i = 0; i < agencyEntryAndQty.length; i += 2) {
			qtys.put(agencyEntryAndQty[i], BigDecimal.valueOf(agencyEntryAndQty[i + 1]));
		}
		return qtys;
	}

	@Test
	void entriesAreSplitByTheAgencyRowsAndMismatchedQuantitiesRefused() {
		// Entry 101 (4) is split into 1 + 3 and entry 102 (2) maps to 2, so both sums match. Entry
		// 111 (5) maps to only 4, which makes that bill fail.
		DynamicObject ok = salOut("XSCK-1", new long[][] { { 101, 4 }, { 102, 2 } });
		DynamicObject bad = salOut("XSCK-2", new long[][] { { 111, 5 } });
		Map<Long, Map<Long, BigDecimal>> entrustMap = new HashMap<>();
		entrustMap.put(101L, qtys(201, 1, 202, 3));
		entrustMap.put(102L, qtys(203, 2));
		entrustMap.put(111L, qtys(204, 4));

		Map<Long, Map<String, String>> result = InvEntrustHelper.salOutBillWriteBack(entrustMap);

		assertEquals("S", result.get(ok.getPkValue()).get("status"));
		assertEquals("E", result.get(bad.getPkValue()).get("status"));
		assertEquals("行1处理前后的数量不一致。", result.get(bad.getPkValue()).get("msg"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(ok.getPkValue(), "im_saloutbill");
		assertEquals(agencyBookDate, saved.getDate("bookdate"));
		assertEquals(7L, saved.getDynamicObject("settlecurrency").getPkValue());
		DynamicObjectCollection rows = saved.getDynamicObjectCollection("billentry");
		assertEquals(3, rows.size());
		// the split row of entry 101 comes last, numbered after it
		Object[][] expected = { { 1L, "1", "0.50", "2.0", "11" }, { 3L, "2", "1.00", "4.0", "13" },
				{ 2L, "3", "1.50", "6.0", "12" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], rows.get(i).getLong("seq"));
			assertEquals(expected[i][1], rows.get(i).getBigDecimal("baseqty").toPlainString());
			assertEquals(expected[i][2], rows.get(i).getBigDecimal("qty").toPlainString());
			assertEquals(expected[i][3], rows.get(i).getBigDecimal("qtyunit2nd").toPlainString());
			assertEquals(expected[i][4], rows.get(i).getBigDecimal("priceandtax").toPlainString());
		}
	}
}
