/*
 * Clears the previous run's output for the current scheme before a new calculation. innerExecute
 * collects the ids of status-A advice bills that belong to the scheme and were created by the
 * current user. It deletes them in their own transaction, queries again, and reports whatever is
 * left as failures. It then deletes the old match-detail records, releasing their reservations
 * first when the helper asks for it. Last, it saves a new match-detail record and puts its id in
 * ctx for later steps. A failed advice delete only adds messages, but an exception while deleting
 * match details is rethrown to the base execute.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;

/**
 * 	清理旧数据步骤
*/
public class BalanceInvWorkBenchClearDataStep extends AbstractBalanceInvWorkBenchStep {

	private static final Log logger = LogFactory.getLog(BalanceInvWorkBenchClearDataStep.class);
	
	@Override
	public void innerExecute() {
		
		// 刪除过滤条件
		QFilter filter = getDeleteFilter();
		
		// 先计算共要处理的数据量
		List<Long> idList = new ArrayList<>();
		// The ids are read before deleting so the total is known, and that total becomes the
		// step's process count.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "im_balanceinv_advice", "id", filter.toArray(), "")){
			for(Row row: dataSet) {
				idList.add(row.getLong("id"));
			}
		}
		int processCount = idList.size();
		
		// 设置日志影响数量
		this.setProcessData(processCount);
		
		// 记录剩余数量
		int failCount = 0;
		
		// 避免多余的sql执行
		if (!idList.isEmpty()) {
			
			// 删除所有当前同一个方案的历史建议
			deleteBalanceAdvise(idList);
			
			// 重新清理完之后，先检查共多少数据
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "im_balanceinv_advice", "id", filter.toArray(), "")){
				// Whatever still matches the filter after deletion counts as failed; for example,
				// 10 found and 3 left gives 7 succeeded and 3 failed.
				failCount = dataSet.count("id", true);
			}
		}
		
		// 成功数量
		int successCount = processCount - failCount;
		
		// 设置返回提示
		String msg = String.format(ResManager.loadKDString("清理历史数据：成功%1$s条，失败%2$s条。",
				"BalanceInvClearOldDataStep_1", "scmc-im-business"), successCount, failCount);
		// The counts are always reported, even 0 and 0 when nothing was found.
		this.addInfoMessage(msg + "\n");
		
		// 每次在计算之前，先清理旧数据包括预留数据
		this.clearMatchDetail();
		
		// 初始化匹配详情
		this.initMatchDetail();
	}

	private void clearMatchDetail() {
		
		// 清理历史数据（需要清理预留记录）
		Set<Long> needDeleteIds = BalanceInvExecuteHelper.getNeedClearMatchDetail(ctx.getSchemeId());
		// A null or empty set skips the transaction entirely.
		if(needDeleteIds != null && !needDeleteIds.isEmpty()) {
			
			// 开始事务
			TXHandle txHandle = TX.requiresNew("balanceinv_clearmatchdetail");
			try {
				
				/**
				 * 	1、先根据勾选数据确定是否有预留数据记录，如果有则释放预留记录
				 */
				boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
				// A reservation release failure marks rollback but does not throw, so the delete
				// below still runs inside a transaction that will roll back, and the message goes
				// to errors.
				if(needReserve) {
					
					try {
						// These ids are match-detail record ids, not entry ids.
						QFilter idFilter = new QFilter("id", "in", needDeleteIds);

						// 查询匹配详情中的需求分录ID
						Set<Long> demandEntryIds = new HashSet<>(16);
						// Several match entries can point at the same demand entry; the set keeps
						// each id once.
						try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "im_balanceinv_matchdetail",
								"entryentity.demandentryid", idFilter.toArray(), "")) {
							for (Row row : dataSet) {
								demandEntryIds.add(row.getLong("entryentity.demandentryid"));
							}
						}
						
						// 释放欠料预留
						BalanceInvExecuteHelper.releaseReserveRecord(demandEntryIds);
						
					} catch (Exception e) {
						
						// 标记回滚
						txHandle.markRollback();
						
						// 记录错误
						String error = ResManager.loadKDString("预留释放失败。", "IM-D-036010", "scmc-im-business");
						this.addErrorMessage(error + "\n");
						if(ctx.getDebugMode()) {
							this.addErrorMessage(BalanceInvExecuteHelper.getExceptionMessage(e));
						}
					}
				}
				
				// 删除匹配详情
				try {
					MainEntityType matDetail = MetadataServiceHelper.getDataEntityType("im_balanceinv_matchdetail");
					// If this throws, rollback is marked and the exception is rethrown, so it
					// reaches the catch in the base execute.
					DeleteServiceHelper.delete(matDetail, needDeleteIds.toArray());
				} catch (Exception e) {
					// 标记回滚
					txHandle.markRollback();
					throw e;
				}
			} finally {
				// 关闭事务
				if (txHandle != null) {
					// The handle is closed on every path, including the rethrow above.
					txHandle.close();
				}
			}
		}
	}
	
	/**
	 * 	新建一个匹配详情
	 */
	private void initMatchDetail() {
		
		// 先创建一个匹配详情
		DynamicObject matchResult = BusinessDataServiceHelper.newDynamicObject("im_balanceinv_matchdetail");
		matchResult.set("scheme", ctx.getSchemeId());
		matchResult.set("createtime", TimeServiceHelper.now());
		matchResult.set("calculatenum", ctx.getCalcNum());
		// Each new record starts with comfirmstatus "0".
		matchResult.set("comfirmstatus", "0");
		matchResult.set("creator", UserServiceHelper.getCurrentUserId());
		SaveServiceHelper.saveOperate("im_balanceinv_matchdetail", 
				new DynamicObject[] { matchResult }, OperateOption.create());
		// The id is read after saving and stored in ctx for later steps to use.
		ctx.setMatchDetailId(matchResult.getLong("id"));
	}
	
	/**
	 * 	删除历史数据
	 */
	private void deleteBalanceAdvise(List<Long> idList) {
		
		// A new transaction is used, so the advice delete stands apart from the match-detail
		// transaction.
		TXHandle clearBalancedata = TX.requiresNew("balanceinv_delete_advice");
		// 清理历史数据
		try {
			// 执行删除单据
			OperationResult result = OperationServiceHelper.executeOperate("delete",
					"im_balanceinv_advice", idList.toArray(), OperateOption.create());
			// A failed operation result only adds messages; rollback is marked only when an
			// exception is thrown.
			if (!result.isSuccess()) {
				// 记录错误的
				String addInfoMessage = ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0",
						"scmc-im-business");
				this.addErrorMessage(addInfoMessage + "\n");
				this.addErrorMessage(BalanceInvExecuteHelper.getBillOperateErrorMsg(result));
			}
		} catch (Exception e) {
			
			// 标记回滚
			clearBalancedata.markRollback();
			
			logger.error(e);
			String addInfoMessage = ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0",
					"scmc-im-business");
			this.addErrorMessage(addInfoMessage + "\n");
			if (ctx.getDebugMode()) {
				String msg = BalanceInvExecuteHelper.getExceptionMessage(e);
				this.addErrorMessage(msg);
			} else {
				// Outside debug mode, the generic message follows the heading instead of the
				// exception detail.
				this.addErrorMessage(ResManager.loadKDString("出现未知错误，请与管理员联系。",
				"BalanceInvStepExecutor_1", "scmc-im-business"));
			}
		} finally {
			// 关闭事务
			if (clearBalancedata != null) {
				clearBalancedata.close();
			}
		}
	}

	/**
	 * 获取删除过滤条件
	 */
	private QFilter getDeleteFilter() {

		/**
		 * 	方案和创建人须与当前一致，且单据状态为A
		 */
		Long schemeId = ctx.getSchemeId();
		// The user id comes from the request context, while initMatchDetail takes its creator from
		// UserServiceHelper.
		long currUserId = RequestContext.get().getCurrUserId();
		return new QFilter("balanceinvscheme", "=", schemeId)
				.and("billstatus", "=", "A")
				.and("creator", "=", currUserId);
	}

	/**
	 * Used as the source name for every query in this class.
	 */
	private static final String ALGO = "kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchClearDataStep";
}
