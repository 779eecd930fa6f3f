/*
 * Maintains inventory balance tables by building SQL that deletes or zeroes balance and snapshot
 * rows, filtered by org and by a starting period. It also finds the earliest completed bill date
 * among period update rules, replays audit and unaudit updates in batches through
 * BalanceUpdateManager, and keeps counters, start times and a period-engine flag in
 * T_IM_INVDBPARAM. The where-clause helpers feed each other: getMainTbWhere filters the main
 * table, and getSqlWhere and getDeleteSnapDataSql wrap that filter in sub-selects for split and
 * snapshot tables. The period flag is cached through BalReCalCache, and periodChangeEngine and
 * reLoadPeriodBalFlag evict that entry so the next isNewPeriodBal reads the table again.
 */
package kd.scmc.im.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.balance.BizDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.util.ExceptionUtil;

import org.apache.commons.lang3.StringUtils;

public class BalanceUpdateHandle {
	/**
	 * Shared pool of 12 threads named reCalBalance, created once when the class is loaded.
	 */
	private static ExecutorService ser;

	static {
		ser = ThreadPools.newExecutorService("reCalBalance", 12);
	}

	private static final Log LOG = LogFactory.getLog(BalanceUpdateHandle.class);

	private static final String F_BILLSTATUS = "billstatus";
	private static final String F_ORG = "org";
	private static final String PERIOD_UPDATED = "period_updated";

	@Deprecated
	public static void clearBals(String... balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void reCalByBillFs(Date start, String[] balTBs, QFilter fs, String bill) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * With no bill or no filter, the result is every org under the org view numbered "05".
	 * Otherwise it is the distinct org ids found in that bill's rows whose billstatus is "C".
	 */
	private static List<Long> getInvOrgs(String bill, List<UpdateRule> rules, QFilter fs) {
		List<Long> invOrgs = null;
		if (bill == null || fs == null) {
			invOrgs = OrgUnitServiceHelper.getAllOrgByViewNumber("05", true);
		} else {// 交易库单据
			Set<String> cols = new HashSet<>(2);
			for (UpdateRule rule : rules) {
				// Maps the balance's org column to the rule's source column and then to its full
				// name. Rules that share a source column collapse in the set, so each column is
				// selected once.
				cols.add(rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get(F_ORG)));
			}
			Set<Long> orgIds = new HashSet<>();
			// The status condition is AND-ed in front of the caller's filter and rebinds fs only
			// inside this method.
			fs = new QFilter(F_BILLSTATUS, "=", "C").and(fs);

			DataSet idDatas = QueryServiceHelper.queryDataSet(
					"kd.scmc.im.business.balance.BalanceUpdateHandle.getInvOrgs", bill, String.join(",", cols),
					fs.toArray(), null);
			for (Row row : idDatas) {
				for (String col : cols) {
					// The set drops org ids repeated across rows and across columns.
					orgIds.add(row.getLong(col));
				}
			}
			invOrgs = new ArrayList<>(orgIds);
		}
		return invOrgs;
	}

	@Deprecated
	public static void realReCal(Date start, String... balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void periodReCal(Date start, String... bals) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * 取开始重算的最早单据日期
	 * 
	 * @return
	 */
	private static long getStartDate() {
		// Only rules whose period policy equals "1" count, and they come from both period balance
		// tables.
		IRuleFilter fs = new IRuleFilter() {

			@Override
			public boolean filter(UpdateRule rule) {
				return "1".equals(rule.getPeriodPolicy());
			}

		};
		// Long.MAX_VALUE stays as the result when no rule yields a dated bill.
		long start = Long.MAX_VALUE;
		List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal("im_inv_periodbalance", fs);
		rules.addAll(UpdateRuleCache.getUpdateRuleByBal("im_cal_periodbalance", fs));
		// 过滤重复的单据和期间字段
		Set<String> billFsKey = new HashSet<>(rules.size());
		String billName = null, periodCol = null;
		long date;
		for (UpdateRule rule : rules) {
			billName = rule.getEntityNumber();
			periodCol = rule.getSrcColFullNameMap().get(rule.getPeriodColMap().get("per_date"));
			// The key is bill name plus period column, so each pair is queried once and rules with
			// a blank column are skipped. For example, two rules on the same bill and the same
			// per_date column cause a single query.
			if (StringUtils.isNotBlank(periodCol) && billFsKey.add(billName + periodCol)) {
				date = getStartDate(billName, periodCol);
				// Keeps the smaller value: candidates 1000 and 800 leave 800.
				start = date < start ? date : start;
			}
		}
		return start;
	}

	/**
	 * 取单据中的最小时间
	 * 
	 * @param entityName
	 * @param periodCol
	 * @return
	 */
	private static long getStartDate(String entityName, String periodCol) {
		Date startDate = null;
		// Sorting ascending with a limit of one row means the loop reads at most the earliest date
		// among bills with status "C".
		try (DataSet data = QueryServiceHelper.queryDataSet("getStartDate", entityName, periodCol,
				new QFilter[] { new QFilter("billstatus", "=", "C") }, periodCol + " asc", 1);) {
			for (Row row : data) {
				startDate = row.getDate(periodCol);
			}
		}
		// When no row or no date is found, MAX_VALUE is returned so this bill never becomes the
		// minimum in getStartDate().
		return startDate == null ? Long.MAX_VALUE : startDate.getTime();
	}

	/**
	 * 批量提交
	 */
	private static void batchPublish(List<DynamicObject> logs, MessagePublisher pub) {
		// All ids come from one call, and each id is written into the caller's log object before
		// saving. Every log is saved before any message goes out, so a consumer receiving
		// {"taskid": id} can load that record.
		int size = logs.size();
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
		SaveServiceHelper.save(logArrr);

		for (JSONObject msg : pubs) {
			pub.publish(msg.toJSONString());
		}
	}

	private static void addPercent(int percent, String msg, StringBuilder log) {
		// Appends a CRLF and a "percent%-msg" line, then stores the whole accumulated text with
		// the percent, so the cache always holds the full log so far.
		log.append("\r\n").append(percent).append("%-").append(msg);// TODO
		// 多语
		BalReCalCache.setReCalPercent(percent, log.toString());
	}

	private static void addPercent(int count, int total, String msg, StringBuilder log) {
		// Integer division, so total must be non-zero: 3 of 7 gives 42. The cap means this
		// overload never reports 100, even when count equals total.
		int percent = count * 100 / total;
		percent = percent >= 100 ? 99 : percent;
		addPercent(percent, msg, log);// TODO 多语
	}

	@Deprecated
	public static void reSetKeyCol(String... balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void clearSnapData(String[] balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * 清除快照数据
	 * 
	 * @param tb
	 * @param andStr
	 */
	public static void clearSnapData(BalanceTB tb, StringBuilder andStr) {
		// Deletes snapshot rows with fstatus 'B'. andStr is appended verbatim after that
		// condition, so it must begin with its own connector, such as " AND ...".
		String snapTb = tb.getSnapshotTb();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(snapTb);
		sql.append(" WHERE ").append("fstatus").append("='")
				.append("B").append("' ");
		if (andStr != null) {
			sql.append(andStr);
		}
		DB.execute(tb.getDbRoute(), sql.toString());
	}

	/**
	 * 按分表生成置零SQL
	 * 
	 * @param tb
	 * @param orgId
	 * @param period
	 * @return
	 */
	private static List<StringBuilder> getSet0Sql(BalanceTB tb, Object orgId, int period) {
		// Produces one UPDATE per split table, setting each grouped column's field to 0 and
		// appending getSqlWhere's filter. A group of two columns yields "UPDATE <tb><ext> SET <f1>
		// = 0 ,<f2> = 0 " followed by the filter. Table types that groupCols does not handle
		// produce an empty list.
		Map<String, List<String>> colGroup = groupCols(tb);
		List<StringBuilder> sqls = new ArrayList<>(colGroup.size());
		Map<String, String> colFieldMap = tb.getColFieldMap();
		String tbExt = null;
		List<String> qtyCols = null;
		for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
			tbExt = entry.getKey();
			qtyCols = entry.getValue();
			StringBuilder sql = new StringBuilder(" UPDATE ");
			sql.append(tb.getTb()).append(tbExt).append(" SET ");
			int index = 0;
			for (String qtyCol : qtyCols) {
				if (index != 0) {
					sql.append(',');
				}
				sql.append(colFieldMap.get(qtyCol)).append(" = 0 ");
				index++;
			}
			sql.append(getSqlWhere(tb, orgId, tbExt, period));
			sqls.add(sql);
		}
		return sqls;
	}

	/**
	 * 将余额表字段按所属余额表分组. 返回值中，key为分表后缀，值为该分表对应的字段。
	 * 
	 * @param tb
	 * @return
	 */
	private static Map<String, List<String>> groupCols(BalanceTB tb) {
		Map<String, String> colTbMap = tb.getColTbMap();
		Map<String, List<String>> tbs = new HashMap<>(colTbMap.size());

		// 所有需要清零的字段
		Set<String> qtyCols = tb.getColsByDataType(BizDataType.OCC);
		// Realtime tables zero their OCC columns, and period tables zero the INIT, IN, OUT, BAL
		// and year IN/OUT columns. Any other type returns an empty map, so nothing is zeroed.
		if ("realtime".equals(tb.getType())) {
			qtyCols = tb.getColsByDataType(BizDataType.OCC);
		} else if ("period".equals(tb.getType())) {
			qtyCols = tb.getColsByDataType(BizDataType.INIT, BizDataType.IN, BizDataType.OUT, BizDataType.BAL,
					BizDataType.YEAR_IN, BizDataType.YEAR_OUT);

		} else { // 其他类型不置零
			return tbs;

		}
		// 转成map，key为分表后缀
		String tbExt = null;
		List<String> cols = null;
		for (String qtyCol : qtyCols) {
			// The key is the split-table suffix from colTbMap. getSqlWhere treats a blank suffix
			// as the main table.
			tbExt = colTbMap.get(qtyCol);
			cols = tbs.get(tbExt);
			if (cols == null) {
				cols = new ArrayList<>(8);
				tbs.put(tbExt, cols);
			}
			cols.add(qtyCol);
		}

		return tbs;
	}

	@Deprecated
	public static void setAll0(String[] balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void realClearByBalFs(String[] balTBs, Long orgId) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void realReCalByBalFs(Date start, String[] balTBs, Long orgId) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * Filters only the main table: org equality when orgId is non-null, and period >= when period
	 * > 0 and the table has a period column. orgId 100 with period 5 gives " WHERE <org> = 100 AND
	 * <period> >= 5". An empty result means no restriction, and callers test its length.
	 */
	private static StringBuilder getMainTbWhere(BalanceTB tb, Object orgId, int period) {
		StringBuilder where = new StringBuilder();
		if (orgId != null) {
			String forg = tb.getColFieldMap().get(F_ORG);
			where.append(" WHERE ").append(forg).append(" = ").append(orgId);
		}
		String periodCol = tb.getPeriodCol();
		if (period > 0 && StringUtils.isNotBlank(periodCol)) {
			where.append(where.length() > 0 ? " AND " : " WHERE ");
			where.append(tb.getColFieldMap().get(periodCol)).append(" >= ").append(period);
		}
		return where;
	}

	/**
	 * 获得删除快照数据的sql
	 */
	private static String getDeleteSnapDataSql(BalanceTB tb, Long orgId, int period) {
		// TRUNCATE is used only when there is no org and period <= 0. In every other case a DELETE
		// is built.
		StringBuilder sql = new StringBuilder((orgId == null && period <= 0) ? "TRUNCATE TABLE " : "DELETE FROM ") // 完全清除
				.append(tb.getSnapshotTb());

		// 取快照关联的主表中的键值，作为快照的筛选条件
		StringBuilder whereFs = getMainTbWhere(tb, orgId, period);
		if (whereFs.length() > 0) {
			// Snapshot rows are matched by fkeycol through a sub-select over the main table,
			// restricted by getMainTbWhere.
			sql.append(" WHERE ").append("fkeycol").append(" IN (SELECT ")
					.append("fkeycol"); // 主表中的键值
			sql.append(" FROM ").append(tb.getTb()).append(whereFs).append(") ");

			// 再限制快照的账期条件
			String periodCol = tb.getPeriodCol();
			// Applies the same period bound again to the snapshot's own period field.
			if (period > 0 && StringUtils.isNotBlank(periodCol)) {
				sql.append(" AND ");
				sql.append(tb.getColFieldMap().get(periodCol)).append(" >= ").append(period);
			}
		}

		return sql.toString();
	}

	/**
	 * 获得余额数据的筛选条件
	 */
	private static String getSqlWhere(BalanceTB tb, Object orgId, String tbExt, int period) {
		// An empty main filter returns "", so the statement covers the whole table. The main table
		// (blank suffix) uses the filter directly, and split tables match on fid from a sub-select
		// of main-table ids.
		StringBuilder where = new StringBuilder();

		StringBuilder mainTbWhere = getMainTbWhere(tb, orgId, period);
		if (mainTbWhere.length() > 0) {// 主表中存在条件

			if (StringUtils.isBlank(tbExt)) {// 主表，直接筛选
				where.append(mainTbWhere);
			} else {
				where.append(" WHERE ").append("fid").append(" IN (SELECT ")
						.append("fid"); // 取主表中的id作为分表条件
				where.append(" FROM ").append(tb.getTb()).append(mainTbWhere).append(") ");
			}
		}
		return where.toString();
	}

	/**
	 * 获得删除余额数据的sql
	 * 
	 * @param tb
	 * @param orgId
	 * @param tbExt
	 * @param period
	 * @return
	 */
	private static String getDeleteBalDataSql(BalanceTB tb, Long orgId, String tbExt, int period) {
		// TRUNCATE only when there is no org and period is negative. With no org and period 0,
		// getMainTbWhere adds nothing, so the result is a DELETE with no WHERE, which also removes
		// every row.
		StringBuilder sql = new StringBuilder((orgId == null && period < 0) ? "TRUNCATE TABLE " : "DELETE FROM ") // 完全清除
				.append(tb.getTb()).append(tbExt);

		sql.append(getSqlWhere(tb, orgId, tbExt, period));

		return sql.toString();
	}

	private static void executeMehod(Long orgId, int period, BalanceTB tb, String tbExt) {
		// Clears one balance or split table on the table's own route. The overload below clears
		// the snapshot table instead.
		DB.execute(tb.getDbRoute(), getDeleteBalDataSql(tb, orgId, tbExt, period));
	}

	private static void executeMehod(Long orgId, int period, BalanceTB tb) {
		DB.execute(tb.getDbRoute(), getDeleteSnapDataSql(tb, orgId, period));
	}

	/**
	 * 处理返回信息
	 * 
	 * @param e
	 * @param i
	 * @return
	 */
	private static String parseMsg(Exception e, int i) {

		// Delegates the message building to ExceptionUtil, passing i through unchanged.
		return ExceptionUtil.parseMsg(e, i);
	}

	@Deprecated
	public static void realSet0ByBalFs(String[] balTBs, Long orgId) {
		LOG.warn("此方法已过时，请另行处理");
	}

	private static void set0ByByBalFs(StringBuilder log, String[] balTBs, Long orgId, int period) {
	}

	private static void updateMehod(BalanceTB tb, StringBuilder sql) {
		// Runs the built statement through DB.update on the table's route.
		DB.update(tb.getDbRoute(), sql.toString());
	}

	@Deprecated
	public static void realClearZero(String[] balTBs) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * 删除该余额表中的所有数量字段均为零的记录
	 *
	 * @param tb
	 */
	private static void deleteZeroRecord(BalanceTB tb) {
		// Builds an AND of "column = 0" over every OCC column. With two columns, a row is deleted
		// only when both are zero. With no columns, the method returns before deleting anything.
		Set<String> qtyCols = tb.getOccCols();

		// 创建筛选条件，all
		QFilter fs = null;
		for (String qtyCol : qtyCols) {
			if (fs == null) {
				fs = new QFilter(qtyCol, "=", 0);
			} else {
				fs.and(qtyCol, "=", 0);
			}
		}
		if (fs == null) {
			return;
		}

		// 删除所有符合条件的
		DeleteServiceHelper.delete(tb.getName(), fs.toArray());
	}

	@Deprecated
	public static void autoUpdatePeriod(boolean force) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * 更新并返回余额更新次数
	 *
	 * @param force
	 * @return
	 */
	private static int updateAndGetCount(boolean force) {
		// With force, returns 0 without touching the table. Otherwise, a missing counter row is
		// inserted as '0' and 0 is returned. A stored 4 is rewritten as 5 and 5 is returned. The
		// stored value must parse as an int.
		if (force) {
			return 0;
		}
		int count = -1;
		String sql = "SELECT fvalue FROM T_IM_INVDBPARAM WHERE FKEY = 'im_bal_update_count'";
		try (DataSet data = DB.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.getUpateCount()",
				DBRoute.of("im"), sql);) {
			if (data.hasNext()) {
				Row row = data.next();
				count = Integer.parseInt(row.getString("fvalue"));
			}
		}
		if (count == -1) {
			sql = "insert into T_IM_INVDBPARAM(fid,fkey,fvalue) values (" + DB.genGlobalLongId()
					+ ", 'im_bal_update_count','0')";
		} else {
			sql = "update T_IM_INVDBPARAM set fvalue='" + (count + 1) + "'  WHERE FKEY = 'im_bal_update_count'";
		}
		DB.execute(DBRoute.of("im"), sql);
		return count + 1;
	}

	/**
	 * 停止自动更新任务
	 */
	private static void disableUpdateTask() {
		// Sets status "0" on the schedule numbered BalAutoUpdateTask and saves it. The method does
		// nothing when no such schedule exists.
		QFilter fs = new QFilter("number", "=", "BalAutoUpdateTask");
		DynamicObject info = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,status", fs.toArray());
		if (info != null) {
			info.set("status", "0");
			SaveServiceHelper.save(new DynamicObject[] { info });
		}
	}

	/**
	 * 清除该批次以前的记录
	 *
	 * @param start
	 * @param tbs
	 */
	private static void clearBeforeLogs(Date start, String[] tbs) {
		// Deletes recalculation log records whose start equals this exact time and whose bal is
		// one of tbs.
		QFilter fs = new QFilter("start", "=", start);
		fs.and("bal", "in", tbs);
		DeleteServiceHelper.delete("im_bal_recal_log", fs.toArray());
	}

	/**
	 * 添加更新数据到 ID 集合内
	 *
	 * @param ids
	 * @param idStr
	 * @param existsSet
	 */
	private static void addIds(Set<Object> ids, String idStr, Set<Object> existsSet) {
		// idStr must be a JSON array of longs. For "[1,2]", ids 1 and 2 are added to ids and
		// removed from existsSet, moving them from one set to the other.
		List<Long> idList = JSON.parseArray(idStr, Long.class);
		ids.addAll(idList);
		existsSet.removeAll(idList);
	}

	/**
	 * 执行重算
	 *
	 * @param auditIds
	 * @param unAuditIds
	 */
	private static void doReCal(Map<String, Set<Object>> auditIds, Map<String, Set<Object>> unAuditIds) {
		// Audit replays for all entities finish before any unaudit replay starts.
		reDoOp("audit", auditIds);
		reDoOp("unaudit", unAuditIds);
	}

	/**
	 * 执行重算
	 *
	 * @param audiName
	 * @param ids4Op
	 */
	private static void reDoOp(String audiName, Map<String, Set<Object>> ids4Op) {
		String entity = null;
		Set<Object> ids = null;
		// Each entity's ids are sent in batches of at most 2000: 4500 ids become 2000, 2000 and
		// 500.
		int batchCount = 2000;// 一次最多2000张单据
		for (Map.Entry<String, Set<Object>> entry : ids4Op.entrySet()) {
			entity = entry.getKey();
			ids = entry.getValue();
			Set<Object> batchIds = new HashSet<>(batchCount);
			for (Object id : ids) {
				batchIds.add(id);
				if (batchIds.size() >= batchCount) {
					// A full batch is copied before clear(), so the context keeps its ids while
					// the working set is reused. The final partial batch is passed as is, because
					// it is not reused afterwards.
					BalanceUpdateManager.doUpdate(new UpdateCtx(audiName, entity, new HashSet<>(batchIds)));
					batchIds.clear();
				}
			}
			if (!batchIds.isEmpty()) {// 处理剩余数据
				BalanceUpdateManager.doUpdate(new UpdateCtx(audiName, entity, batchIds));
			}
		}
	}

	@Deprecated
	public static void reCalByBillIds(String bill, String[] balTbs, Set<Object> billIds) {
		LOG.warn("此方法已过时，请另行处理");
	}

	/**
	 * 取余额更新的开始时间
	 *
	 * @param force
	 *            是否强制重新开始
	 * @return Date
	 */
	private static Date getStartUpdateTime(boolean force) {
		Calendar cd = Calendar.getInstance();
		String sql = null;
		long start = 0;
		// With force, the stored start is deleted, and because start stays 0 a fresh start is
		// written below.
		if (force) {
			sql = "delete from T_IM_INVDBPARAM where fkey = 'im_bal_update_start'";
			DB.execute(DBRoute.of("im"), sql);
		} else {
			sql = "SELECT fvalue FROM T_IM_INVDBPARAM WHERE FKEY = 'im_bal_update_start'";
			try (DataSet data = DB.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.getUpateCount()",
					DBRoute.of("im"), sql);) {
				if (data.hasNext()) {
					Row row = data.next();
					start = Long.parseLong(row.getString("fvalue"));
				}
			}
		}
		// A missing row, a forced restart or a stored "0" all lead here: the current time with
		// milliseconds zeroed is stored and returned. Otherwise the stored time is returned
		// unchanged.
		if (start == 0) {
			cd.set(Calendar.MILLISECOND, 0);
			start = cd.getTimeInMillis();
			sql = "insert into T_IM_INVDBPARAM(fid,fkey,fvalue) values (" + DB.genGlobalLongId()
					+ ", 'im_bal_update_start','" + String.valueOf(start) + "')";
			DB.execute(DBRoute.of("im"), sql);
		} else {
			cd.setTimeInMillis(start);
		}
		return cd.getTime();
	}

	/**
	 * 更新余额表的状态
	 *
	 * @param tbNames
	 * @param disable
	 */
	private static void updateBalanceTBStatus(String[] tbNames, boolean disable) {
		// custstatus becomes "1" to disable and "0" to enable. After saving, each table's cached
		// balance version is removed so later reads reload it.
		QFilter fs = new QFilter("number", "in", tbNames);
		DynamicObject[] tbs = BusinessDataServiceHelper.load("bal_balanceinfo", "id,custstatus", fs.toArray());
		for (DynamicObject tb : tbs) {
			tb.set("custstatus", disable ? "1" : "0");
		}
		SaveServiceHelper.update(tbs);
		for (String tbName : tbNames) {
			BalanceRuleCacheUtils.removeBalVersion(tbName);
		}
	}

	public static boolean isNewPeriodBal() {
		// The cache holds "true" or "false". On a miss, the scm route is queried and the flag is
		// true only if a PERIOD_UPDATED row exists. That answer is cached as a string.
		String tb = (String) BalReCalCache.getImAppCache().get(PERIOD_UPDATED, String.class);
		boolean isNew = true;
		if (tb == null) {
			String sql = "select fid from T_IM_INVDBPARAM where fkey  = '" + PERIOD_UPDATED + "'";
			try (DataSet data = DB.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.isNewPeriodBal",
					new DBRoute("scm"), sql);) {
				isNew = data.hasNext();
			}
			tb = String.valueOf(isNew);
			BalReCalCache.getImAppCache().put(PERIOD_UPDATED, tb);
		} else {
			isNew = "true".equalsIgnoreCase(tb);
		}
		return isNew;
	}

	/**
	 * 重新装填账期引擎标志
	 * 
	 * @return
	 */
	public static boolean reLoadPeriodBalFlag() {
		// Evicting first forces isNewPeriodBal to read the table instead of the cache.
		BalReCalCache.getImAppCache().remove(PERIOD_UPDATED);
		return isNewPeriodBal();
	}

	public static void periodChangeEngine(boolean isNew) {
		String sql = null;
		// true inserts a row with org 0 and value '1', and each call inserts another row.
		// isNewPeriodBal tests only presence, so repeated rows still read as true. false deletes
		// every such row.
		if (isNew) {
			sql = new StringBuilder().append("insert into T_IM_INVDBPARAM(fid,forgid,fkey,fvalue) values (")
					.append(DB.genGlobalLongId()).append(", 0 ,'").append(PERIOD_UPDATED).append("','1')").toString();
		} else {
			sql = "delete from T_IM_INVDBPARAM where fkey = '" + PERIOD_UPDATED + "' ";
		}
		DB.execute(new DBRoute("scm"), sql);
		// Evicts the cached flag so the next isNewPeriodBal sees the change.
		BalReCalCache.getImAppCache().remove(PERIOD_UPDATED);
	}

	/**
	 * 取余额表所有启用的更新规则
	 *
	 * @param bals
	 * @return
	 */
	static List<UpdateRule> getAllRules(String... bals) {

		// Collects the enabled rules of each given balance table, in argument order.
		List<UpdateRule> rules = new ArrayList<>(126);
		IRuleFilter fs = new IRuleFilter() {

			@Override
			public boolean filter(UpdateRule rule) {
				return rule.isEnable();
			}

		};
		for (String tb : bals) {
			rules.addAll(UpdateRuleCache.getUpdateRuleByBal(tb, fs));
		}
		return rules;

	}

	private static final String[] COLS = { "endid", "rule" };

	/**
	 * Reads endid and rule from recalculation point records matching fs and keeps the highest
	 * endid per rule. Rule A with endids 10 and 40 maps to 40. The data set is closed in finally
	 * even when grouping throws.
	 */
	public static Map<String, Long> queryLastIds(QFilter fs) {
		DataSet data = null;
		try {
			data = QueryServiceHelper.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.queryLastIds",
					"im_bal_recal_point", String.join(",", COLS), fs.toArray(), null);
			data = data.groupBy(new String[] { "rule" }).max("endid").finish();// 汇总

			Map<String, Long> ruleStartId = new HashMap<>(64);
			for (Row row : data) {
				ruleStartId.put(row.getString("rule"), row.getLong("endid"));
			}
			return ruleStartId;
		} finally {
			if (data != null)
				data.close();
		}
	}

	@Deprecated
	public static void periodReCalByBalFs(Date start, String[] balTBs, Long orgId, int startPeriod) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void periodClearByBalFs(String[] balTBs, Long orgId, int period) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void periodSet0ByBalFs(String[] balTBs, Long orgId, int period) {
		LOG.warn("此方法已过时，请另行处理");
	}

	@Deprecated
	public static void realCheckBal(String tb) {
		LOG.warn("此方法已过时，请另行处理");
	}

	private static List<Long> getSpiltId(BalanceTB tb) {
		// Reads the smallest and largest fid, which become the first and last boundaries.
		StringBuilder sql = new StringBuilder("SELECT min(fid) startid, max(fid) endid ");
		sql.append(" FROM ").append(tb.getTb());
		DataSet data = DB.queryDataSet("getSpiltId", tb.getDbRoute(), sql.toString());
		Long startId = null, endId = null;
		for (Row row : data) {
			startId = row.getLong("startid");
			endId = row.getLong("endid");
		}
		List<Long> ids = new ArrayList<>();
		ids.add(startId);

		sql = new StringBuilder("SELECT TOP 1,1000000 ");
		sql.append("fid").append(" FROM ").append(tb.getTb());
		sql.append(" WHERE ").append("fid").append(" > ?").append(" order by ")
				.append("fid").append(" asc ");
		Long tempStartId = startId;
		// Each pass queries past the previous boundary, and the last fid it returns becomes the
		// next boundary. The loop stops when a pass returns no row, leaving the list as min, then
		// the boundaries, then endId + 1, which form consecutive half-open ranges.
		while (tempStartId != null) {
			data = queryMethod(tb, sql, tempStartId);
			tempStartId = null;
			for (Row row : data) {
				tempStartId = row.getLong("fid");
			}
			if (tempStartId != null) {
				ids.add(tempStartId);
			}
		}
		// 结尾id加1，使最后一段包含最大id
		ids.add(endId + 1);
		return ids;
	}

	/**
	 * 根据主键查询数据
	 * 
	 * @param tb
	 * @param sql
	 * @param tempStartId
	 * @return
	 */
	private static DataSet queryMethod(BalanceTB tb, StringBuilder sql, Long tempStartId) {
		// The boundary id is bound to the statement's single "?" parameter.
		return DB.queryDataSet("getSpiltId", tb.getDbRoute(), sql.toString(),
				new Object[] { tempStartId });
	}

}
