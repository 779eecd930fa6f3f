package kd.scmc.im.example;

import java.util.Collections;
import java.util.Date;

import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.BalUpdateTask;
import kd.scmc.im.business.balance.TaskResult;

/**
 * Does the host's part of a balance recalculation and no more: puts an org, audited purchase-in
 * bills and one update rule into the host stand-in, runs BalUpdateTask (which publishes its tasks
 * to the balrecal_queue, consumed by BalReCalConsumer) and prints the recalculation logs.
 * Arguments: [bill count] [batch size], default 5 and 2.
 */
public class BalanceRecalExample {
	public static void main(String[] args) throws Exception {
		int bills = args.length > 0 ? Integer.parseInt(args[0]) : 5;
		// Kept as a string because BalReCalCache.getBatchCount parses the cached value with
		// Integer.parseInt, so it must be numeric.
		String batch = args.length > 1 ? args[1] : "2";
		RequestContext.get().setCurrUserId(10L);
		RequestContext.get().setOrgId(100L);
		// Written before the task runs so that getBatchCount returns this value instead of its
		// default of 3000.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("im_balrecal").put("batchcount", batch);

		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", 100L);
		org.set("number", "ORG-100");
		SaveServiceHelper.save(new DynamicObject[] { org });
		for (int i = 1; i <= bills; i++) {
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
			bill.set("billno", "PI-" + i);
			bill.set("org", org);
			// Every fourth bill stays at "A". With 5 bills, PI-4 fails the billstatus = "C" filter
			// below and 4 bills qualify.
			bill.set("billstatus", i % 4 == 0 ? "A" : "C");
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
		UpdateRule rule = new UpdateRule("rule-purin", "im_purinbill", "im_inv_realbalance");
		rule.getTargetSrcColMap().put("org", "org");
		rule.getSrcColFullNameMap().put("org", "org");
		UpdateRuleCache.register(rule);

		BalUpdateTask task = new BalUpdateTask(Collections.singletonList(rule), 100L,
				new QFilter("billstatus", "=", "C"));
		task.setfollowing(true);
		task.setStart(new Date());
		task.setParentTaskId(7);
		// The counts printed here come only from the TaskResult. The log rows are read back
		// afterwards, ordered by taskno.
		TaskResult result = task.call();
		System.out.println("tasks published: " + result.getMsgCount() + ", success: " + result.isSuccess());
		for (DynamicObject log : QueryServiceHelper.query("im_bal_recal_log", "taskno,status,truecount,billfs_view",
				null, "taskno asc")) {
			System.out.println(log.getString("taskno") + "\tstatus=" + log.getString("status") + "\ttruecount="
					+ log.getInt("truecount") + "\t" + log.getString("billfs_view"));
		}
	}
}
