/*
 * Removes earlier balance-inventory advice records for the current scheme and then clears that
 * scheme's match details, reporting the outcome as a step result. Advice records of the scheme
 * with bill status A created by the current user are collected and deleted in their own
 * transaction. A re-query then counts how many remain, which gives the success and failure counts.
 * Any error text marks the step as failed.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvClearOldDataStep implements IBalanceInventoryStep {

	private StepResult stepResult = new StepResult();
	private String ALGO="kd.scmc.im.business.balanceinv.steps.impl.BalanceInvClearOldDataStep";
	@Override
	public StepResult execute() {

		BalanceInvContext ctx = BalanceInvContext.get();

		StringBuilder errMsg = new StringBuilder();

		Long scheme = ctx.getSchemeId();
		int dealCount = 0;
		int succeedCount=0;
		int failCount=0;
		int sumCount=0;
		long userId = RequestContext.get().getCurrUserId();
		// The same filter is reused for the re-query, so the failure count is measured over
		// exactly the same scheme, status and creator selection.
		QFilter filter = new QFilter("balanceinvscheme", "=", scheme).and("billstatus","=","A").and("creator", "=", userId);
		DataSet dataSet= QueryServiceHelper.queryDataSet(ALGO,"im_balanceinv_advice", "id", filter.toArray(), "");
		List<Long> needDeleteIds = new ArrayList<>();
		for(Row row:dataSet) {
			needDeleteIds.add(row.getLong("id"));
		}
		if(!needDeleteIds.isEmpty()) {
			dealCount = needDeleteIds.size();
			// requiresNew gives the delete its own transaction, so it commits or rolls back
			// independently of any caller's transaction.
			try (TXHandle h = TX.requiresNew("balanceinv_delete_advice")) {
				try {
					OperationResult delResult = OperationServiceHelper.executeOperate("delete",
							"im_balanceinv_advice", needDeleteIds.toArray(), OperateOption.create());
					// A failed operation result that throws no exception only adds error text; the
					// transaction is not marked for rollback.
					if(!delResult.isSuccess()) {
						errMsg.append(ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0", "scmc-im-business", new Object[0])).append("\n");
						errMsg.append(BalanceInvExecuteHelper.getBillOperateErrorMsg(delResult));
					}
				}catch(Exception ex) {
					h.markRollback();
					errMsg.append(ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0", "scmc-im-business", new Object[0])).append("\n");
					// Debug mode exposes the exception detail; otherwise the user sees only a
					// generic message.
					if(ctx.getDebugMode()) {
						errMsg.append(BalanceInvExecuteHelper.getExceptionMessage(ex));
					}else {
						errMsg.append(ResManager.loadKDString("出现未知错误，请与管理员联系。",
								"BalanceInvStepExecutor_1", "scmc-im-business", new Object[0]));
					}
				}
			}

			// 重新查询仍存在的建议单，即删除失败的记录
			dataSet=  QueryServiceHelper.queryDataSet(ALGO,"im_balanceinv_advice", "id", filter.toArray(), "");
			sumCount  = dataSet.count("id",true);
			
			// Worked example: if 5 ids were found and 2 are still present after the delete,
			// succeed is 3 and fail is 2.
			succeedCount = dealCount - sumCount;
			failCount =  sumCount;
		}
		
		stepResult.setProcessData(dealCount);
		
		StringBuilder detailMsg = new StringBuilder();

		detailMsg.append(String.format(ResManager.loadKDString("清理历史数据：成功%1$s条，失败%2$s条。",
				"BalanceInvClearOldDataStep_1", "scmc-im-business", new Object[0]), succeedCount,failCount)).append("\n");
		detailMsg.append(errMsg);

		// Only error text marks the step unsuccessful; a nonzero failure count with no error text
		// leaves success unchanged.
		if(!StringUtils.isEmpty(errMsg.toString())) {
			stepResult.setSuccess(false);
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
		}
		stepResult.setDetailMsg(detailMsg.toString());

		// Match-detail cleanup runs whatever the advice deletion outcome was, outside the
		// transaction above; a null or empty set skips it.
		Set<Long>needDeleteDetailIds = BalanceInvExecuteHelper.getNeedClearMatchDetail(ctx.getSchemeId());
		if(needDeleteDetailIds!=null&&!needDeleteDetailIds.isEmpty()) {
			MainEntityType entity = MetadataServiceHelper.getDataEntityType("im_balanceinv_matchdetail");
			DeleteServiceHelper.delete(entity, needDeleteDetailIds.toArray());
		}
		return stepResult;
	}
}
