/*
 * Turns balance recalculation rules into queued work for one organisation. The rules are grouped
 * by bill entity and organisation column. For each group, the matching bill ids are read in
 * ascending order and cut into id ranges of batchCount ids. Each range produces one
 * im_bal_recal_log record per rule, holding a serialized filter. The records are saved under
 * global ids and each id is published to the "balrecal_queue" queue. In following mode, scanning
 * starts after the stored recalculation points and a new point is saved per rule. call returns the
 * published message count or the error.
 */
package kd.scmc.im.business.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.util.ExceptionUtil;

public class BalUpdateTask implements Callable<TaskResult> {
	private static final Log LOG = LogFactory.getLog(BalUpdateTask.class);
	private QFilter msgFs;
	private List<UpdateRule> rules;
	private Date start;
	private boolean following;
	/**
	 * The constructor replaces this default with BalReCalCache.getBatchCount().
	 */
	private int batchCount = 3000;
	/**
	 * Incremented before use, so the first log's task number suffix is 1000001.
	 */
	private AtomicInteger taskNo = new AtomicInteger(1_000_000);
	/**
	 * 消息数
	 */
	private AtomicInteger msgCount = new AtomicInteger(0);
	/**
	 * 父任务id
	 */
	private String parentTaskId;
	private Long orgId;

	/**
	 * Captured on the constructing thread, because call copies it into whichever thread runs the
	 * task.
	 */
	private final RequestContext rc;

	public BalUpdateTask(List<UpdateRule> rules, Long orgId, QFilter msgFs) {
		this.msgFs = msgFs;
		this.rules = rules;
		this.orgId = orgId;
		batchCount = BalReCalCache.getBatchCount();
		rc = RequestContext.get();
	}

	/**
	 * 重算任务重算还是消息处理
	 * 
	 * @param following
	 */
	public void setfollowing(boolean following) {
		this.following = following;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public void setParentTaskId(int parentTaskId) {
		// The trailing dash makes task numbers read like "5-1000001".
		this.parentTaskId = parentTaskId + "-";
	}

	/**
	 * 获取截至重算的点
	 * 
	 * @return
	 */
	private Map<String, Long> getRuleStartId() {
		// Manual recalculation returns an empty map, so every rule starts from id 0.
		if (!isFollowing()) {
			return new HashMap<>();
		}
		List<String> ids = new ArrayList<>(rules.size());
		for (UpdateRule rule : rules) {
			ids.add(rule.getId());
		}
		QFilter fs = new QFilter("rule", QCP.in, ids).and("status", QCP.equals, "A");
		return BalanceUpdateHandle.queryLastIds(fs);
	}

	/**
	 * Gives the lowest stored start id across the group, or 0 if any rule has none. For example,
	 * {r1:500, r2:300} gives 300, but adding a rule with no point gives 0 and a full scan.
	 */
	private long getMinStartId(Map<String, Long> ruleStartId, List<UpdateRule> groupRules) {
		long minId = Long.MAX_VALUE;
		for (UpdateRule rule : groupRules) {
			Long id = ruleStartId.get(rule.getId());
			if (id == null) {
				return 0;
			}
			minId = id < minId ? id : minId;
		}
		return minId;
	}

	/**
	 * 获取待更新数据并发送至消息队列
	 * 
	 * @param pub        消息发布者
	 * @param startIds   每个rule的起始ID
	 * @param orgCol     拆分字段
	 * @param groupRules 同一单据并且使用相同字段分组的规则列表
	 */
	private void updateRuleGroup(MessagePublisher pub, Map<String, Long> startIds, String orgCol,
			List<UpdateRule> groupRules) {

		QFilter fs = new QFilter(orgCol, QCP.equals, orgId);
		Long fromId = getMinStartId(startIds, groupRules);
		// A fromId of 0 leaves the query without an id lower bound.
		if (fromId > 0)// id 大于0
			fs.and("id", QCP.large_than, fromId);
		fs.and(msgFs);
		String billName = groupRules.get(0).getEntityNumber();
		DataSet billIds = QueryServiceHelper.queryDataSet("kd.scmc.im.business.balance.BalUpdateTask.updateRuleGroup",
				billName, "id", fs.toArray(), "id asc");

		try {

			// These stay -1 when no ids match, which tells saveReCalpoint to skip.
			long startId = -1, endId = -1;

			List<DynamicObject> logs = new ArrayList<>(batchCount);
			int index = 0;
			for (Row id : billIds) {

				if (0 == index)
					startId = endId = id.getLong("id");
				else
					endId = id.getLong("id");

				// index counts the ids in the current range. When it reaches batchCount, the span
				// from startId to endId becomes one log per rule.
				if (++index >= batchCount) {

					addLogs(startId, endId, logs, startIds, groupRules);
					index = 0;
				}

				// Each range can add up to groupRules.size() logs, so the pending logs are flushed
				// whenever they reach batchCount.
				if (logs.size() >= batchCount) {

					batchPublish(logs, pub);
					logs.clear();
				}

			}

			if (index != 0)// 剩余不足批量大小的数据
				addLogs(startId, endId, logs, startIds, groupRules);

			if (!logs.isEmpty())// 提交剩余重算点
				batchPublish(logs, pub);

			// 重算最后的点
			saveReCalpoint(endId, groupRules);
		} finally {

			if (null != billIds)
				billIds.close();
		}
	}

	/**
	 * 将策略按单据和组织字段分组
	 * 
	 * @return {单据 : {更新字段： [策略,策略] } }
	 */
	private Map<String, Map<String, List<UpdateRule>>> groupRules() {

		Map<String, Map<String, List<UpdateRule>>> groups = new HashMap<>(rules.size());
		// 按单据分组
		Map<String, List<UpdateRule>> orgRules = null;
		String orgCol = null;
		for (UpdateRule rule : rules) {
			String bill = rule.getEntityNumber();
			orgRules = groups.get(bill);
			if (orgRules == null) {
				orgRules = new HashMap<>(4);
				groups.put(bill, orgRules);
			}

			// The rule's "org" target column is mapped to its source column and then to the full
			// field name, which becomes the grouping key.
			orgCol = (String) (rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get("org")));

			// 按库存组织字段分组
			List<UpdateRule> rs = orgRules.get(orgCol);

			if (rs == null) {
				rs = new ArrayList<>(rules.size());
				orgRules.put(orgCol, rs);
			}

			rs.add(rule);
		}
		return groups;
	}

	@Override
	public TaskResult call() throws Exception {
		/**
		 * 当前线程继承主线程上下文
		 */
		RequestContext.copyAndSet(rc);

		MessagePublisher pub = MQFactory.get().createSimplePublisher("scmc", "balrecal_queue");
		DataSet billIds = null;
		try {
			// 获取截至重算的点
			Map<String, Long> startIds = getRuleStartId();
			// 分组
			Map<String, Map<String, List<UpdateRule>>> groupRules = this.groupRules();
			// 按策略依次处理,按库存组织字段分组
			Map<String, List<UpdateRule>> orgRules = null;
			for (Map.Entry<String, Map<String, List<UpdateRule>>> billRules : groupRules.entrySet()) {

				orgRules = billRules.getValue();
				for (Map.Entry<String, List<UpdateRule>> entry : orgRules.entrySet()) {
					// 分组更新重算策略
					updateRuleGroup(pub, startIds, entry.getKey(), entry.getValue());
				}
			}

			return new TaskResult(orgId, msgCount.get());
		} catch (Exception e) {

			// Failures are returned as the result's error text rather than thrown. msgCount still
			// counts the messages already published.
			TaskResult result = new TaskResult(orgId, msgCount.get());
			result.setError(ExceptionUtil.parseMsg(e, 2000));
			return result;
		} finally {

			// The publisher is closed and the thread's request context is cleared on every path.
			pub.close();
			if (null != billIds)
				billIds.close();

			RequestContext.set(null);
		}
	}

	private void saveReCalpoint(long endId, List<UpdateRule> groupRules) {

		// 什么都没处理,如id为负无需保存重算点
		// 手动重算不需要保存重算点
		if (endId > 0 && isFollowing()) {
			try {
				int size = groupRules.size();
				DynamicObject[] points = new DynamicObject[size];

				DynamicObject point = null;

				for (int i = 0; i < size; i++) {
					point = BusinessDataServiceHelper.newDynamicObject("im_bal_recal_point");
					point.set("createtime", start);
					point.set("rule", groupRules.get(i).getId());
					point.set("org", orgId);
					point.set("endid", endId);
					point.set("status", "B");
					points[i] = point;
				}

				SaveServiceHelper.save(points);

			} catch (Exception e) {

				LOG.error("余额重算异常，保存重算节点", e);
			}

		}
	}

	/**
	 * 添加日志
	 * 
	 * @param startId
	 * @param endId
	 * @param logs
	 * @param startIds
	 * @param groupRules
	 */
	private void addLogs(long startId, long endId, List<DynamicObject> logs, Map<String, Long> startIds,
			List<UpdateRule> groupRules) {

		Long fixedStartId = null;
		DynamicObject log = null;
		for (UpdateRule rule : groupRules) {
			fixedStartId = startIds.get(rule.getId());

			fixedStartId = fixedStartId == null ? 0 : fixedStartId;

			// 修正起始点（每个策略单独修正）
			long ruleStartId = (fixedStartId >= startId) ? fixedStartId + 1 : startId;
			if (ruleStartId > endId)
				continue;// 不需重算

			QFilter fs = new QFilter("id", QCP.large_equals, ruleStartId).and("id", QCP.less_equals, endId).and(msgFs);
			fs.and((String) rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get("org")), QCP.equals, orgId);
			log = BusinessDataServiceHelper.newDynamicObject("im_bal_recal_log");
			logs.add(log);
			log.set("taskno", parentTaskId + taskNo.addAndGet(1));
			// Stores the rule's stored point, or 0, not the clipped start used in the filter.
			log.set("startid", fixedStartId);
			log.set("status", "C");

			log.set("rule", rule.getId());
			log.set("start", start);
			log.set("billname", rule.getEntityNumber());
			log.set("billfs", fs.toSerializedString());
			log.set("billfs_view", fs.toString());
		}
	}

	/**
	 * 该方执行性能依赖mq
	 * 
	 * @param logs
	 * @param pub
	 */
	private void batchPublish(List<DynamicObject> logs, MessagePublisher pub) {
		int size = logs.size();
		// The ids are generated up front so each saved log and its message share the same taskid.
		long[] ids = DB.genGlobalLongIds(size);
		DynamicObject[] logArrr = new DynamicObject[size];
		List<JSONObject> pubs = new ArrayList<>(size);

		JSONObject p = null;
		for (int i = 0; i < size; i++) {

			logs.get(i).set("id", ids[i]);
			logArrr[i] = logs.get(i);
			p = new JSONObject(1);
			p.put("taskid", ids[i]);
			pubs.add(p);
		}

		// All logs are saved before any message is published, so each published taskid already has
		// a stored record.
		SaveServiceHelper.save(logArrr);

		for (JSONObject msg : pubs) {
			pub.publish(msg.toJSONString());
			msgCount.incrementAndGet();
		}
	}
}
