/*
 * Checks the balance recalculation path. BalUpdateTask selects the bills that a rule and a filter
 * cover, cuts them into batches and writes one im_bal_recal_log row per batch. BalReCalConsumer
 * then runs the balance update for those rows and saves an im_bal_recal_point. Before each test,
 * setUp empties MemoryStore, saves org 100 and sets the batch size to 2 in the im_balrecal cache,
 * and the expected batch counts follow from that size. The tests also cover a saved point that
 * bounds a following run, a rule missing from UpdateRuleCache, and consumer messages for a task
 * that does not exist or is already running.
 */
package kd.scmc.im.business.balance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.balance.recal.BalReCalConsumer;

/** A recalculation queued by BalUpdateTask and run by BalReCalConsumer through the MQ. */
class BalanceRecalTest {
	/**
	 * Org 100, saved in setUp and set on every bill and point that the tests write, so that they
	 * fall under the task's org id 100.
	 */
	private DynamicObject org;

	@BeforeEach
	void setUp() {
		// Emptying the store lets logs() see only this test's rows, which matters because several
		// tests read logs().get(0).
		MemoryStore.clear();
		// With a batch size of 2, five matching bills split into ranges of 2, 2 and 1.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("im_balrecal").put("batchcount", "2");
		org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", 100L);
		SaveServiceHelper.save(new DynamicObject[] { org });
	}

	/**
	 * Maps org to org from the bill entity to im_inv_realbalance and registers the rule in
	 * UpdateRuleCache; the unknown-rule test builds the same rule without registering it.
	 */
	private UpdateRule rule(String id, String bill) {
		UpdateRule rule = new UpdateRule(id, bill, "im_inv_realbalance");
		rule.getTargetSrcColMap().put("org", "org");
		rule.getSrcColFullNameMap().put("org", "org");
		UpdateRuleCache.register(rule);
		return rule;
	}

	/**
	 * Saves one bill per status given, each in its own save call, all on the shared org.
	 */
	private void bills(String entity, String... statuses) {
		for (String status : statuses) {
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
			bill.set("org", org);
			bill.set("billstatus", status);
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
	}

	/**
	 * Sorting by taskno puts the first batch's row first.
	 */
	private DynamicObjectCollection logs() {
		return QueryServiceHelper.query("im_bal_recal_log", "taskno,status,truecount,errormsg_tag,rule", null,
				"taskno asc");
	}

	@Test
	void queuedRangesAreRecalculatedByTheConsumer() throws Exception {
		// Five of the six bills are status C, and the filter below keeps only those, giving 3
		// batches under the batch size of 2.
		bills("im_recalbill", "C", "C", "A", "C", "C", "C");
		UpdateRule rule = rule("r-recal", "im_recalbill");
		// The list of done updates is shared across tests, so its size is taken now and only the
		// entries added by this call are checked.
		int before = BalanceUpdateManager.getDoneUpdates().size();

		BalUpdateTask task = new BalUpdateTask(Collections.singletonList(rule), 100L,
				new QFilter("billstatus", "=", "C"));
		task.setfollowing(true);
		task.setStart(new Date());
		task.setParentTaskId(7);
		TaskResult result = task.call();

		assertTrue(result.isSuccess());
		assertEquals(3, result.getMsgCount());
		DynamicObjectCollection logs = logs();
		assertEquals(3, logs.size());
		// The task number begins with the parent task id 7 that was set above.
		assertEquals("7-1000001", logs.get(0).getString("taskno"));
		int[] counts = new int[3];
		for (int i = 0; i < 3; i++) {
			// Every batch row ends with status A; the failing case below ends with B.
			assertEquals("A", logs.get(i).getString("status"));
			counts[i] = logs.get(i).getInt("truecount");
		}
		// The row counts follow from the five C bills cut into batches of 2: 2, 2 and 1.
		assertArrayEquals(new int[] { 2, 2, 1 }, counts);
		List<UpdateCtx> done = BalanceUpdateManager.getDoneUpdates().subList(before,
				BalanceUpdateManager.getDoneUpdates().size());
		// One done update per batch, each naming only the single rule.
		assertEquals(3, done.size());
		assertEquals(Collections.singletonList("r-recal"), done.get(0).getRuleIds());
		// The last bill saved is status C, so the highest id of all bills is also the end of the
		// last range, and the saved point must hold it.
		long maxId = QueryServiceHelper.query("im_recalbill", "id", null, "id desc").get(0).getLong("id");
		DynamicObject point = QueryServiceHelper.queryOne("im_bal_recal_point", "rule,endid,status", null);
		assertEquals(maxId, point.getLong("endid"));
		assertEquals("r-recal", point.getString("rule"));

	}

	@Test
	void followingRecalculationOfARuleStartsAfterItsSavedPoint() throws Exception {
		// Four C bills; the point saved below marks r-recal as done up to the second of them.
		bills("im_recalbill", "C", "C", "C", "C");
		long secondId = QueryServiceHelper.query("im_recalbill", "id", null, "id asc").get(1).getLong("id");
		DynamicObject point = BusinessDataServiceHelper.newDynamicObject("im_bal_recal_point");
		point.set("rule", "r-recal");
		point.set("org", org);
		point.set("endid", secondId);
		point.set("status", "A");
		SaveServiceHelper.save(new DynamicObject[] { point });

		// Two rules on the same bill; r-recal-second has no saved point, so only r-recal's rows
		// are summed below.
		BalUpdateTask task = new BalUpdateTask(Arrays.asList(rule("r-recal", "im_recalbill"), rule("r-recal-second", "im_recalbill")),
				100L, new QFilter("billstatus", "=", "C"));
		task.setfollowing(true);
		task.setStart(new Date());
		task.setParentTaskId(8);
		task.call();

		int recalculated = 0;
		for (DynamicObject log : logs()) {
			if ("r-recal".equals(log.getString("rule"))) {
				recalculated += log.getInt("truecount");
			}
		}
		// Only bills three and four lie after the point, so r-recal recalculates 2 bills.
		assertEquals(2, recalculated);
	}

	@Test
	void unknownRuleMarksTheTaskFailed() throws Exception {
		// The rule below is never registered, and the task runs with no filter.
		bills("im_recalfailbill", "C");
		UpdateRule ghost = new UpdateRule("r-missing", "im_recalfailbill", "im_inv_realbalance");
		ghost.getTargetSrcColMap().put("org", "org");
		ghost.getSrcColFullNameMap().put("org", "org");

		new BalUpdateTask(Collections.singletonList(ghost), 100L, null).call();

		DynamicObject log = logs().get(0);
		// A failed task is logged with status B and an error text that names the missing rule id.
		assertEquals("B", log.getString("status"));
		assertTrue(log.getString("errormsg_tag").contains("r-missing"));
	}

	@Test
	void messageNamingNoTaskSavesAnErrorLog() {
		// The acker does nothing; the outcome is read from the saved log rows.
		MessageAcker acker = new MessageAcker() {
			@Override
			public void ack(String messageId) {
			}

			@Override
			public void discard(String messageId) {
			}
		};
		// No task 424242 exists, so the consumer saves a log row whose taskno is "error".
		new BalReCalConsumer().onMessage("{\"taskid\":424242}", "m1", false, acker);

		DynamicObject log = logs().get(0);
		assertEquals("error", log.getString("taskno"));
		assertEquals("B", log.getString("status"));
		assertTrue(log.getString("errormsg_tag").contains("424242"));

		// a second message for a task that is running leaves it running
		BalReCalCache.setRunning(424243L);
		new BalReCalConsumer().onMessage("{\"taskid\":424243}", "m2", false, acker);
		assertTrue(BalReCalCache.isRunning(424243L));
		BalReCalCache.removeRunning(424243L);
	}
}
