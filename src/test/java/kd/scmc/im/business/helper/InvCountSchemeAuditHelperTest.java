/*
 * Tests that InvCountSchemeAuditHelper returns the stock a count scheme sees at its end date: the
 * period balance plus the effect of audited bills booked up to that date, limited to the scheme's
 * org and warehouses. setUp seeds period balances of 100 for M1 and 40 for M3 on warehouse W1, lot
 * L1. Each test registers the balance update rules it needs with rule() and saves bills with
 * bill(). endDateStock() runs the helper for an end date of 2024-03-15 on W1 and returns the
 * quantity per material number.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scmc.im.business.balance.BalanceUpdateHandle;

/** Stock at a count's end date, the period balance plus the bills booked up to that date. */
class InvCountSchemeAuditHelperTest {
	private DynamicObject org;
	private DynamicObject w1;
	private DynamicObject w2;
	private final Map<String, DynamicObject> materials = new HashMap<>();

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		UpdateRuleCache.clear();
		BalanceUpdateHandle.periodChangeEngine(true);
		// the balance table's declared fields give the defaults of the dimensions a bill does not map
		EntityMetadataCache.putDataEntityType(new MainEntityType("im_inv_realbalance"));
		org = save("bos_org", "number", "O1");
		w1 = save("bd_warehouse", "number", "W1");
		w2 = save("bd_warehouse", "number", "W2");
		for (String number : new String[] { "M1", "M2", "M3" }) {
			materials.put(number, save("bd_material", "number", number));
		}
		balance("M1", "100");
		balance("M3", "40");
	}

	private void balance(String material, String qty) {
		// The balance row covers periods 202402 to 999912, and the bills below carry the same org,
		// warehouse W1 and lot L1, so their quantities land on the same stock as this balance.
		save("im_inv_periodbalance", "period", 202402, "endperiod", 999912, "org", org, "warehouse", w1, "material",
				materials.get(material), "lotnumber", "L1", "qty_bal", new BigDecimal(qty), "baseqty_bal",
				new BigDecimal(qty), "qty2nd_bal", BigDecimal.ZERO);
	}

	private static void rule(String bill, int updateType) {
		UpdateRule rule = new UpdateRule("count-" + bill, bill, "im_inv_realbalance");
		// updateType is the rule's direction, 1 or -1 in these tests.
		rule.setUpdateType(updateType);
		String[][] cols = { { "org", "org" }, { "warehouse", "billentry.warehouse" },
				{ "material", "billentry.material" }, { "lotnum", "billentry.lotnumber" }, { "qty", "billentry.qty" },
				{ "baseqty", "billentry.baseqty" }, { "qty2nd", "billentry.qtyunit2nd" } };
		for (String[] col : cols) {
			// Balance and bill column names are the same, each pointing at its full bill path;
			// lotnum maps to the entry's lotnumber field.
			rule.getTargetSrcColMap().put(col[0], col[0]);
			rule.getSrcColFullNameMap().put(col[0], col[1]);
		}
		UpdateRuleCache.register(rule);
	}

	private void bill(String entity, String transceiver, String day, DynamicObject warehouse, String material,
			String qty) throws ParseException {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		// With a null transceiver, the bill is saved without an inventory scheme, as the
		// adjustment bills are.
		if (transceiver != null) {
			DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_transceivertype");
			type.set("transceiver", transceiver);
			bill.set("invscheme", save("im_invscheme", "isnotupdate", false, "transceivertype", save(type)));
		}
		DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
		row.set("warehouse", warehouse);
		row.set("material", materials.get(material));
		row.set("lotnumber", "L1");
		row.set("qty", new BigDecimal(qty));
		row.set("baseqty", new BigDecimal(qty));
		row.set("qtyunit2nd", BigDecimal.ZERO);
		// Every bill is saved as audited (status C) on the given book date.
		save(bill, "org", org, "billstatus", "C", "bookdate", new SimpleDateFormat("yyyy-MM-dd").parse(day));
	}

	/** The quantity at the end date per material of the count on warehouse W1. */
	private Map<String, String> endDateStock() throws ParseException {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
		scheme.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"));
		scheme.set("accessnode", "end");
		Set<QFilter> filters = new HashSet<>(Arrays.asList(new QFilter("org", "=", org.getPkValue()),
				new QFilter("warehouse", "in", Arrays.asList(w1.getPkValue()))));
		Map<String, String> stock = new HashMap<>();
		// The DataSet is closed by try-with-resources after all its rows are read.
		try (DataSet result = InvCountSchemeAuditHelper.handleEndDateInvAccToInvCountOp(scheme, filters)) {
			for (Row row : result) {
				String number = BusinessDataServiceHelper.loadSingle(row.getLong("material"), "bd_material")
						.getString("number");
				// Trailing zeros are stripped, so 119.00 and 119 give the same string.
				stock.put(number, row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
			}
		}
		return stock;
	}

	private static Map<String, String> stock(Object... numbersAndQtys) {
		Map<String, String> stock = new HashMap<>();
		for (int i = 0; i < numbersAndQtys.length; i += 2) {
			stock.put((String) numbersAndQtys[i], numbersAndQtys[i + 1].toString());
		}
		return stock;
	}

	@Test
	void balanceAndBillsUpToTheEndDateGiveTheStock() throws ParseException {
		// Count-in bills add, count-out bills subtract, and adjustment bills add.
		rule("im_countinbill", 1);
		rule("im_countoutbill", -1);
		rule("im_adjustbill", 1);
		bill("im_countinbill", "0", "2024-03-05", w1, "M1", "20");
		bill("im_countinbill", "0", "2024-03-15", w1, "M2", "5");
		// Not counted: this bill is booked on 2024-03-16, after the end date.
		bill("im_countinbill", "0", "2024-03-16", w1, "M1", "1000");
		// Not counted: warehouse W2 is not in the filter.
		bill("im_countinbill", "0", "2024-03-05", w2, "M1", "1000");
		// The count-out bill carries both transceiver 1 and a -1 rule, so the test does not
		// separate which of the two makes it subtract.
		bill("im_countoutbill", "1", "2024-03-10", w1, "M1", "3");
		bill("im_adjustbill", null, "2024-03-11", w1, "M1", "2");

		// M1 gives 100 + 20 - 3 + 2 = 119. M2 has no balance and gets 5 from the bill booked on
		// the end date itself, so the end date is included. M3 keeps its balance of 40.
		assertEquals(stock("M1", 119, "M2", 5, "M3", 40), endDateStock());
	}

	@Test
	void receiptRulesAloneStillGiveTheStock() throws ParseException {
		rule("im_countinbill", 1);
		bill("im_countinbill", "0", "2024-03-05", w1, "M1", "20");
		// With only the count-in rule, M1 is 100 + 20 = 120, and M2, with no balance and no bill,
		// is absent.
		assertEquals(stock("M1", 120, "M3", 40), endDateStock());

		// A rule registered after the first call still counts on the next call, so the rules are
		// read on each call.
		rule("im_adjustbill", 1);
		bill("im_adjustbill", null, "2024-03-11", w1, "M2", "2");
		assertEquals(stock("M1", 120, "M2", 2, "M3", 40), endDateStock());
	}
}
