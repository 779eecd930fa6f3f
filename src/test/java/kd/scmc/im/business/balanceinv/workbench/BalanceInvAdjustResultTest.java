/*
 * Exercises BalanceInvAdjustResultExecutor, which matches one demand entry of a stored match
 * detail again after its adjusted and pure demand quantities are set. Each test saves the host
 * data and match detail MD. It then calls adjust, which builds a demand map keyed by entry id and
 * a supply map keyed by supply entity and then by entry id, and runs the executor on the chosen
 * rows. One test checks that a history copy receives the old rows and that the new rows split the
 * quantity across the supplies. The other checks that an adjustment beyond the total supply throws
 * before any history copy exists.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ORG;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.PO_E;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.RB1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.SCHEME;
import static kd.scmc.im.business.balanceinv.workbench.BalanceInvAdjustmentTest.MD;
import static kd.scmc.im.business.balanceinv.workbench.BalanceInvAdjustmentTest.R1;
import static kd.scmc.im.business.balanceinv.workbench.BalanceInvAdjustmentTest.R2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvHostData;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvAdjustResultExecutor;

/** A user's adjustment of the match of one demand entry. */
class BalanceInvAdjustResultTest {

	@BeforeEach
	void setUp() {
		// Host data goes in first because the match detail rows refer to its scheme, materials and
		// bill entries.
		BalanceInvHostData.putHostData();
		BalanceInvAdjustmentTest.putMatchDetail();
	}

	/**
	 * E1's match rows of a detail adjusted to take adjusted qty from stock RB1 and purchase order
	 * entry PO_E (4 + 8).
	 */
	static void adjust(long matchDetailId, List<Long> rows, String adjustedQty, String pureDemandQty) {
		// Demand fields are keyed by field name, and both quantities are parsed into BigDecimal
		// from the given strings.
		Map<String, Object> demand = new HashMap<>();
		demand.put("adjustedqty", new BigDecimal(adjustedQty));
		demand.put("puredemandqty", new BigDecimal(pureDemandQty));
		Map<Long, Map<String, Object>> demands = new HashMap<>();
		demands.put(E1, demand);
		// The inner maps of the two supply entities are empty and only name the entries RB1 and
		// PO_E as supplies for the adjustment.
		Map<String, Map<Long, Map<String, Object>>> supplies = new HashMap<>();
		supplies.put("im_inv_realbalance", new HashMap<>());
		supplies.get("im_inv_realbalance").put(RB1, new HashMap<>());
		supplies.put("pm_purorderbill", new HashMap<>());
		supplies.get("pm_purorderbill").put(PO_E, new HashMap<>());
		new BalanceInvAdjustResultExecutor(ORG, SCHEME, matchDetailId).execute(demands, supplies, rows);
	}

	@Test
	void adjustedDemandIsMatchedAgainAndTheOldRowsGoToHistory() {
		// R1 and R2 are both rows of E1, and adjusted 8 plus pure demand 2 equals E1's demand of
		// 10.
		adjust(MD, Arrays.asList(R1, R2), "8", "2");

		// the history copy holds just the adjusted rows, and only its header was copied
		DynamicObject history = QueryServiceHelper.queryOne("im_balanceinv_matchdetail", "id,ishistory",
				new QFilter("number", "=", "MD-1_1").toArray());
		assertTrue(history.getBoolean("ishistory"));
		Set<Long> moved = new HashSet<>();
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(history.getPkValue(), "im_balanceinv_matchdetail")
				.getDynamicObjectCollection("entryentity")) {
			moved.add(row.getLong("id"));
		}
		// The copy holds exactly the two adjusted rows, with their ids kept.
		assertEquals(new HashSet<>(Arrays.asList(R1, R2)), moved);
		// 8 adjusted: 4 from the stock, 4 from the purchase order; the pure demand 2 stays unmatched
		Map<String, Integer> matched = new HashMap<>();
		DynamicObjectCollection entries = QueryServiceHelper.query("im_balanceinv_matchdetail",
				"entryentity.id id, entryentity.demandentryid demandentryid, entryentity.supplybilltype supplybilltype, "
						+ "entryentity.matchbaseqty matchbaseqty, entryentity.demandbaseqty demandbaseqty",
				new QFilter("id", "=", MD).and("entryentity.demandentryid", "=", E1).toArray());
		// E1 now has three rows: one from stock, one from the purchase order, and one with no
		// supply bill type for the unmatched pure demand.
		assertEquals(3, entries.size());
		for (DynamicObject entry : entries) {
			// A row with no supply type carries its quantity in demandbaseqty, while matched rows
			// carry it in matchbaseqty. This is why the key null maps to 2.
			BigDecimal qty = entry.getBigDecimal(entry.get("supplybilltype") == null ? "demandbaseqty" : "matchbaseqty");
			matched.put(entry.getString("supplybilltype"), qty.intValue());
		}
		Map<String, Integer> expected = new HashMap<>();
		// The adjusted 8 is covered as 4 from stock RB1 and the other 4 from purchase order entry
		// PO_E.
		expected.put("im_inv_realbalance", 4);
		expected.put("pm_purorderbill", 4);
		expected.put(null, 2);
		assertEquals(expected, matched);
		// E2's row was not adjusted and stays
		assertEquals(1, QueryServiceHelper.query("im_balanceinv_matchentry", "id",
				new QFilter("matchid", "=", MD).and("demandentryid", "=", E2).toArray()).size());
	}

	@Test
	void adjustingMoreThanTheSupplyIsRefused() {
		// The adjusted 13 exceeds the 12 the two supplies can give (4 from RB1 plus 8 from PO_E),
		// so the executor throws a KDBizException.
		KDBizException e = assertThrows(KDBizException.class, () -> adjust(MD, Arrays.asList(R1, R2), "13", "0"));
		assertTrue(e.getMessage().contains("合计13，大于供应明细的实际“供应基本数量”合计12"), e.getMessage());
		// No history copy exists after the refusal, so the quantity check runs before anything is
		// saved.
		assertEquals(0, QueryServiceHelper.query("im_balanceinv_matchdetail", "id",
				new QFilter("ishistory", "=", true).toArray()).size());
	}
}
