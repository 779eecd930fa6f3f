/*
 * Runs BalanceInvWorkBenchExecutor's calculation without its licence check. It sets the executor's
 * private fields and calls its private methods through reflection, then waits for the thread named
 * balanceinv and loads the stored log. The tests cover a two-batch run, with its match output,
 * later adjustments and lock release; a run whose second batch fails; and the entry-count limit
 * together with a run over entries of no bill. setUp gives each requirement entry a material
 * master id, so the entries fall into separate batches.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.M1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.M2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ORG;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ_BILL;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.SCHEME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvHostData;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvWorkBenchExecutor;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvAdjustmentHelper;

/** A workbench run, its batches going through the MQ to BalanceInvCalConsumer. */
class BalanceInvWorkBenchRunTest {

	@BeforeEach
	void setUp() {
		BalanceInvHostData.putHostData();
		// the requirement entries carry their material master, by which the run cuts its batches
		DynamicObject req = BusinessDataServiceHelper.loadSingle(REQ, REQ_BILL);
		for (DynamicObject entry : req.getDynamicObjectCollection("billentry")) {
			// E1 gets M1 and every other entry gets M2, so E1 and E2 end up in different batches.
			entry.set("materialmasterid", entry.getLong("id") == E1 ? M1 : M2);
		}
		SaveServiceHelper.save(new DynamicObject[] {req});
	}

	/**
	 * Writes a private field of the executor and returns the value, so a call's result can be
	 * stored and reused in one expression.
	 */
	private static Object set(Object executor, String field, Object value) throws Exception {
		Field f = BalanceInvWorkBenchExecutor.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(executor, value);
		return value;
	}

	/**
	 * Invokes a private no-argument method of the executor. Any exception it throws arrives
	 * wrapped in InvocationTargetException.
	 */
	private static Object call(Object executor, String method) throws Exception {
		Method m = BalanceInvWorkBenchExecutor.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(executor);
	}

	/** What execute does after its licence check; returns the stored log when the run has ended. */
	private static DynamicObject runBehindLicence(List<Long> entryIds) throws Exception {
		// These fields are the ones execute would set from its arguments: org, scheme, entry ids
		// and a fresh calculation number.
		BalanceInvWorkBenchExecutor executor = new BalanceInvWorkBenchExecutor();
		set(executor, "balanceOrgId", ORG);
		set(executor, "balanceInvSchemeId", SCHEME);
		set(executor, "requireEntryIds", entryIds);
		set(executor, "calculateNum", BalanceInvExecuteHelper.genCalculateNum());
		// The id returned by buildBalanceInvLog is stored in calLogId before asynExecute runs, and
		// is used at the end to load the log.
		Long logId = (Long) set(executor, "calLogId", call(executor, "buildBalanceInvLog"));
		call(executor, "asynExecute");
		// The calculation runs in a thread named balanceinv. Joining each such live thread, for up
		// to 60 seconds each, waits for it before the log is read.
		for (Thread run : Thread.getAllStackTraces().keySet()) {
			if ("balanceinv".equals(run.getName())) {
				run.join(60_000);
			}
		}
		return BusinessDataServiceHelper.loadSingle(logId, BalanceInvLogConstants.ENTITY_NUM);
	}

	/** E1 and E2 run in batches of one entry, so each material is a batch of its own. */
	private static DynamicObject runE1AndE2InBatchesOfOne() throws Exception {
		int batchSize = BalanceInvWorkBenchExecutor.BATCH_SIZE;
		// BATCH_SIZE is a static field shared by every executor, so it is set to 1 and restored in
		// finally even when the run throws.
		BalanceInvWorkBenchExecutor.BATCH_SIZE = 1;
		try {
			return runBehindLicence(Arrays.asList(E1, E2));
		} finally {
			BalanceInvWorkBenchExecutor.BATCH_SIZE = batchSize;
		}
	}

	@Test
	void twoMaterialsRunInTwoBatches() throws Exception {
		// The org's workbench lock is taken before the run. The end of the test checks that the
		// run gave it back.
		assertTrue(MutexHelper.require("im_balance_workbenches", "balanceinv", String.valueOf(ORG)));
		DynamicObject log = runE1AndE2InBatchesOfOne();

		assertEquals(BalanceInvLogConstants.STATUS_SUCCESS, log.getString(BalanceInvLogConstants.STATUS));
		// the two preparation steps, then the six calculation steps of each batch
		DynamicObjectCollection logEntries = log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
		// 2 + 2 * 6 = 14 log entries: two preparation steps, then six for each of the two batches.
		assertEquals(2 + 2 * 6, logEntries.size());
		assertEquals(100, log.getInt(BalanceInvLogConstants.PROCESS_RATE));
		for (DynamicObject step : logEntries) {
			assertEquals("A", step.getString(BalanceInvLogConstants.STEP_RESULT));
		}
		// E1 (10) takes 4 from stock RB1 and 6 from purchase order PO_E; E2 (5) finds no supply
		DynamicObject detail = QueryServiceHelper.queryOne("im_balanceinv_matchdetail", "id",
				new QFilter("calculatenum", "=", log.getString(BalanceInvLogConstants.CAL_NUM)).toArray());
		Map<String, Integer> matched = new HashMap<>();
		for (DynamicObject entry : QueryServiceHelper.query("im_balanceinv_matchentry",
				"demandentryid,supplybilltype,matchbaseqty,demandbaseqty", new QFilter("matchid", "=", detail.getLong("id")).toArray())) {
			// Unmatched rows keep their quantity in demandbaseqty. Concatenating a null supply
			// type gives the key text "null".
			String qty = entry.get("supplybilltype") == null ? "demandbaseqty" : "matchbaseqty";
			matched.put(entry.getLong("demandentryid") + "/" + entry.getString("supplybilltype"), entry.getBigDecimal(qty).intValue());
		}
		Map<String, Integer> expected = new HashMap<>();
		expected.put(E1 + "/im_inv_realbalance", 4);
		expected.put(E1 + "/pm_purorderbill", 6);
		expected.put(E2 + "/null", 5);
		assertEquals(expected, matched);
		// on this output a row of E1 brings both rows of E1 into the adjustment dialog
		Map<Long, Set<Long>> rowsByDemand = new HashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "im_balanceinv_matchdetail")
				.getDynamicObjectCollection("entryentity")) {
			rowsByDemand.computeIfAbsent(row.getLong("demandentryid"), k -> new HashSet<>()).add(row.getLong("id"));
		}
		// Using any single E1 row as the selected row must yield the full set of E1's rows.
		Long e1Row = rowsByDemand.get(E1).iterator().next();
		assertEquals(rowsByDemand.get(E1), new BalanceInvAdjustmentHelper().getMatchedPkEntryPks(
				BusinessDataServiceHelper.loadSingle(SCHEME, "balanceinv_scheme"), detail.getLong("id"), e1Row));
		// Ordered by entry sequence, so E1 comes first: its status becomes A while E2's stays
		// null.
		DynamicObjectCollection status = QueryServiceHelper.query(REQ_BILL, "billentry.balancestatus s",
				new QFilter("id", "=", REQ).toArray(), "billentry.seq");
		assertEquals("A", status.get(0).getString("s"));
		assertNull(status.get(1).get("s"));
		// two adjustments of this output: each history copy is numbered after the detail
		String number = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "im_balanceinv_matchdetail", "number")
				.getString("number");
		// The number must not be empty, because history copies are named after it with the
		// suffixes _1 and _2.
		assertFalse(number.isEmpty());
		for (int i = 1; i <= 2; i++) {
			List<Long> e1Rows = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("im_balanceinv_matchentry", "id",
					new QFilter("matchid", "=", detail.getLong("id")).and("demandentryid", "=", E1).toArray())) {
				e1Rows.add(row.getLong("id"));
			}
			// Each round re-reads E1's current rows and adjusts them to 8 adjusted and 2 pure
			// demand. Each round adds one history copy with the next suffix.
			BalanceInvAdjustResultTest.adjust(detail.getLong("id"), e1Rows, "8", "2");
			assertEquals(1, QueryServiceHelper.query("im_balanceinv_matchdetail", "id",
					new QFilter("number", "=", number + "_" + i).toArray()).size());
		}
		// the run gives back the workbench's lock of the org
		assertTrue(MutexHelper.require("im_balance_workbenches", "balanceinv", String.valueOf(ORG)));
		MutexHelper.release("im_balance_workbenches", "balanceinv", String.valueOf(ORG));
	}

	@Test
	void aFailedBatchKeepsTheProgressOfTheStepsDone() throws Exception {
		// E2 has no material: its batch finds no demand and fails
		DynamicObject req = BusinessDataServiceHelper.loadSingle(REQ, REQ_BILL);
		// get(1) is the second requirement entry, E2.
		req.getDynamicObjectCollection("billentry").get(1).set("material", null);
		SaveServiceHelper.save(new DynamicObject[] {req});
		DynamicObject log = runE1AndE2InBatchesOfOne();
		assertEquals(BalanceInvLogConstants.STATUS_FAIL, log.getString(BalanceInvLogConstants.STATUS));
		// the preparation's 10, then 6 steps of 89 / 2 / 6 for E1's batch
		assertEquals(10 + 6 * 7, log.getInt(BalanceInvLogConstants.PROCESS_RATE));
	}

	@Test
	void entryListsBeyondTheLimitOrOfNoBill() throws Exception {
		int maxSize = BalanceInvWorkBenchExecutor.MAXSIZE;
		// With the limit at 1, the two-entry list exceeds it and is refused with the size message.
		BalanceInvWorkBenchExecutor.MAXSIZE = 1;
		try {
			KDBizException e = assertThrows(KDBizException.class,
					() -> new BalanceInvWorkBenchExecutor().execute(ORG, SCHEME, Arrays.asList(E1, E2)));
			assertEquals("接口请求批量最大不能超过10万。", e.getMessage());
			// within the limit the licence check refuses the run
			assertThrows(KDBizException.class, () -> new BalanceInvWorkBenchExecutor().execute(ORG, SCHEME,
					Collections.singletonList(E1)));
		} finally {
			BalanceInvWorkBenchExecutor.MAXSIZE = maxSize;
		}
		// Neither refused call stored a log, so both checks happen before buildBalanceInvLog.
		assertEquals(0, MemoryStore.load(BalanceInvLogConstants.ENTITY_NUM, null, null).size());

		// entries of no bill give no batch: the run ends after its preparation
		DynamicObject log = runBehindLicence(Collections.singletonList(999L));
		assertEquals(BalanceInvLogConstants.STATUS_SUCCESS, log.getString(BalanceInvLogConstants.STATUS));
		assertEquals(2, log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY).size());
		assertEquals(0, MemoryStore.load("im_balanceinv_matchentry", null, null).size());
	}
}
