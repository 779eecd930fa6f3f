/*
 * Runs balance-inventory calculations through BalanceInvStepExecutor on the data from putHostData.
 * createLog builds the run log and sets the running status in the cache before execute is called.
 * This is needed because createBalanceInvLog refuses to run without a licence, as the last test
 * shows. The step outcomes are read back as one letter per log entry. The tests cover a full
 * analysis run, a second run replacing the first run's output, and a stop requested by a step of
 * the test's own.
 */
package kd.scmc.im.business.balanceinv;

import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ADVICE;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.ORG;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.REQ_BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.HostData;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;

/** A balance-inventory run through BalanceInvStepExecutor, and a stop between steps. */
class BalanceInvRunTest {

	@BeforeEach
	void setUp() {
		// Fresh host data for each test.
		BalanceInvHostData.putHostData();
	}

	/**
	 * What createBalanceInvLog does after its licence check: the log with one entry per step of the
	 * calculation type, and the running status in the cache.
	 */
	private static Long createLog(String calcType) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BalanceInvLogConstants.ENTITY_NUM);
		log.set(BalanceInvLogConstants.BALANCE_ORG, ORG);
		// The only enabled scheme of org 100, the one putHostData saved.
		DynamicObjectCollection schemes = QueryServiceHelper.query("balanceinv_scheme", "id",
				new QFilter("balanceinvorg", "=", ORG).and("enable", "=", "1").toArray(), "", 1);
		log.set(BalanceInvLogConstants.SCHEME, schemes.get(0).getLong("id"));
		// The calculation number links the log to its status in the distributed cache.
		String calcNum = BalanceInvExecuteHelper.genCalculateNum();
		log.set(BalanceInvLogConstants.CAL_NUM, calcNum);
		log.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STEP_RESULT_A);
		log.set(BalanceInvLogConstants.START_TIME, TimeServiceHelper.now());
		log.set(BalanceInvLogConstants.EXECUTOR, RequestContext.get().getCurrUserId());
		int seq = 1;
		// One log entry per step of the calculation type, in step order, numbered from 1.
		for (DynamicObject step : QueryServiceHelper.query("im_balanceinv_step", "id,step,name,implclass",
				new QFilter("calctype", "=", calcType).toArray(), "step")) {
			DynamicObject entry = log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY).addNew();
			entry.set(BalanceInvLogConstants.CAL_STEP, step.getLong("id"));
			entry.set("seq", seq++);
		}
		// The running status must be in the cache before execute, because the stop test changes it
		// while the run is in progress.
		BalanceInvExecuteHelper.getDistributeSessionlessCache().put(calcNum, BalanceInvLogConstants.STATUS_RUNNING);
		SaveServiceHelper.save(new DynamicObject[] {log});
		return log.getLong("id");
	}

	/**
	 * Joins each entry's step result letter in entry order; the stop test expects "ACCA".
	 */
	private static String stepResults(DynamicObject log) {
		StringBuilder results = new StringBuilder();
		for (DynamicObject entry : log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY)) {
			results.append(entry.getString(BalanceInvLogConstants.STEP_RESULT));
		}
		return results.toString();
	}

	@Test
	void analysisMatchesSupplyAdvisesAndReservesAndMarksTheCoveredEntry() {
		Long logId = createLog("A");

		new BalanceInvStepExecutor().execute(REQ_BILL, new Object[] {E1, E2}, ORG, logId);

		DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, BalanceInvLogConstants.ENTITY_NUM);
		// All nine steps of calculation type A end with result A.
		assertEquals("AAAAAAAAA", stepResults(log));
		// a step's whole message, kept in a CLOB column, reads as its text
		assertTrue(log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY).get(1)
				.getString(BalanceInvLogConstants.DETAIL_MSG_TAG).startsWith("清理历史数据"));
		assertEquals(BalanceInvLogConstants.STATUS_SUCCESS, log.getString(BalanceInvLogConstants.STATUS));
		// E1 (10) takes 4 from stock RB1 and 6 from purchase order PO_E; E2 (5) finds no supply
		DynamicObjectCollection details = QueryServiceHelper.query("im_balanceinv_matchdetail",
				"entryentity.demandentryid e, entryentity.supplybilltype s, entryentity.matchbaseqty q, "
						+ "entryentity.demandbaseqty d, entryentity.invadvice a", null, "entryentity.seq");
		// Three details: E1's 10 is split 4 from stock and 6 from the purchase order, and E2 has
		// one detail with no supply.
		assertEquals(3, details.size());
		List<DynamicObject> advices = new ArrayList<>(QueryServiceHelper.query(ADVICE,
				"billno, advicetype, entryentity.demandbillentryid e, entryentity.adviseqty q", null, "advicetype"));
		assertEquals(2, advices.size());
		assertEquals("A", advices.get(0).getString("advicetype"));
		assertEquals(E2, advices.get(0).getLong("e"));
		assertEquals(5, advices.get(0).getBigDecimal("q").intValue());
		assertEquals("B", advices.get(1).getString("advicetype"));
		assertEquals(E1, advices.get(1).getLong("e"));
		Map<String, DynamicObject> byRow = new HashMap<>();
		for (DynamicObject detail : details) {
			byRow.put(detail.getLong("e") + "/" + detail.getString("s"), detail);
		}
		assertEquals(4, byRow.get(E1 + "/im_inv_realbalance").getBigDecimal("q").intValue());
		assertEquals(advices.get(1).getString("billno"), byRow.get(E1 + "/im_inv_realbalance").getString("a"));
		assertEquals(6, byRow.get(E1 + "/pm_purorderbill").getBigDecimal("q").intValue());
		// E2's detail has no supply bill type, so its key is built from null and reads "E2/null".
		assertEquals(5, byRow.get(E2 + "/null").getBigDecimal("d").intValue());
		// the predicted reservation of the purchase order, and the stock one of the advice
		assertEquals(2, QueryServiceHelper.query("msmod_reserve_record", "id", null).size());
		assertEquals(1, QueryServiceHelper.query("balanceinv_pre_record", "id",
				new QFilter("billentryid", "=", E1).toArray()).size());
		DynamicObjectCollection status = QueryServiceHelper.query(REQ_BILL, "billentry.balancestatus s", null,
				"billentry.seq");
		// E1 is fully covered and marked A; E2 keeps no balance status.
		assertEquals("A", status.get(0).getString("s"));
		assertNull(status.get(1).get("s"));
	}

	@Test
	void aSecondRunClearsTheAdviceAndMatchDetailsOfTheFirst() {
		new BalanceInvStepExecutor().execute(REQ_BILL, new Object[] {E1, E2}, ORG, createLog("A"));
		// The calculation number of the first run, read from any of its match details.
		DynamicObject first = QueryServiceHelper.queryOne("im_balanceinv_matchdetail", "calculatenum", null);
		assertEquals(2, QueryServiceHelper.query(ADVICE, "id", null).size());

		// A new log gives the second run its own calculation number.
		new BalanceInvStepExecutor().execute(REQ_BILL, new Object[] {E1, E2}, ORG, createLog("A"));

		QFilter ofFirst = new QFilter("calculatenum", "=", first.getString("calculatenum"));
		assertEquals(0, QueryServiceHelper.query(ADVICE, "id", ofFirst.toArray()).size());
		assertEquals(0, QueryServiceHelper.query("im_balanceinv_matchdetail", "id", ofFirst.toArray()).size());
		// After the second run, one match detail remains in all.
		assertEquals(1, QueryServiceHelper.query("im_balanceinv_matchdetail", "id", null).size());
	}

	/** A step of the test's own that asks the run to stop, as a user's stop does. */
	public static class StopRequestStep implements IBalanceInventoryStep {
		/**
		 * Sets the run's cached status to user stop under the context's calculation number, then
		 * returns an empty StepResult.
		 */
		@Override
		public StepResult execute() {
			BalanceInvLogUtils.setBalanceInvStatus(BalanceInvContext.get().getCalcNum(),
					BalanceInvLogConstants.STATUS_USER_STOP);
			return new StepResult();
		}
	}

	@Test
	void stopBetweenStepsMarksTheRemainingStepsButTheLast() {
		// Four steps of calculation type T: the stop step first, then the demand, match and save
		// steps, with ids from 9001 and step numbers from 1.
		String[] steps = {StopRequestStep.class.getName(), "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvGetDemandStep",
				"kd.scmc.im.business.balanceinv.steps.impl.BalanceInvMatchStep",
				"kd.scmc.im.business.balanceinv.steps.impl.BalanceInvSaveMatchResultStep"};
		for (int i = 0; i < steps.length; i++) {
			HostData.save("im_balanceinv_step", "id", 9001L + i, "calctype", "T", "step", i + 1, "implclass", steps[i]);
		}
		Long logId = createLog("T");
		String calcNum = BusinessDataServiceHelper.loadSingle(logId, BalanceInvLogConstants.ENTITY_NUM)
				.getString(BalanceInvLogConstants.CAL_NUM);
		// The cache reads running before execute.
		assertEquals(BalanceInvLogConstants.STATUS_RUNNING, BalanceInvLogUtils.getBalanceInvStatus(calcNum));

		new BalanceInvStepExecutor().execute(REQ_BILL, new Object[] {E1, E2}, ORG, logId);

		DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, BalanceInvLogConstants.ENTITY_NUM);
		// The stop step ends A, the two steps after it end C and the save step ends A. The log
		// status becomes user stop, the cache entry is gone and no match detail was saved.
		assertEquals("ACCA", stepResults(log));
		assertEquals(BalanceInvLogConstants.STATUS_USER_STOP, log.getString(BalanceInvLogConstants.STATUS));
		assertNull(BalanceInvLogUtils.getBalanceInvStatus(calcNum));
		assertEquals(0, MemoryStore.load("im_balanceinv_matchdetail", null, null).size());
	}

	@Test
	void creatingARunLogIsRefusedWithoutLicence() {
		Map<String, Object> param = new HashMap<>();
		// Only the org id is passed; the host data holds no licence, so the call throws and no log
		// is saved.
		param.put("balanceOrgId", ORG);
		assertThrows(KDBizException.class, () -> BalanceInvExecuteHelper.createBalanceInvLog(param));
		assertEquals(0, MemoryStore.load(BalanceInvLogConstants.ENTITY_NUM, null, null).size());
	}
}
