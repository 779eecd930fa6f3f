/*
 * Saves the match-result header that the prepare step created and later steps filled with entry
 * rows. Before saving, it numbers the rows and collects the demand entry ids of pm_requirapplybill
 * rows with stock type B. After a successful save, it sets fbalancestatus to 'A' on those
 * requisition entries in one batch. After a failed save, it builds a detailed message. It sets
 * processData to 1 on both paths once a header exists.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvSaveMatchResultStep implements IBalanceInventoryStep {

    private StepResult stepResult = new StepResult();

    @Override
    public StepResult execute() {
        BalanceInvContext ctx = BalanceInvContext.get();
        DynamicObject matchResultInfo = ctx.getMatchResultInfo();
        // With no header in the context, the untouched result is returned and processData is not
        // set.
        if (matchResultInfo == null) {
            return stepResult;
        }
        DynamicObjectCollection matchResultEntries = matchResultInfo
                .getDynamicObjectCollection("entryentity");
        // seq restarts at 1 and follows collection order, overwriting any earlier value on the
        // rows.
        int seq = 1;
        List<Object[]> demandBillEntryId = new ArrayList<>();
        for (DynamicObject matchResultEntry : matchResultEntries) {
            String demandBillType = matchResultEntry.getString("demandbilltype");
            String invType = matchResultEntry.getString("invstocktype");
            // Each matching row becomes a one-element parameter array, one per execution of the
            // batched update below.
            if ("pm_requirapplybill".equals(demandBillType) && "B".equals(invType)) {
                demandBillEntryId.add(new Object[] {matchResultEntry.getLong("demandentryid")});
            }
            matchResultEntry.set("seq", seq++);
        }
        OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_matchdetail",
                new DynamicObject[] {matchResultInfo},
                OperateOption.create());
        if (result.isSuccess() && demandBillEntryId.size() > 0) {
            // The route comes from pm_requirapplybill metadata, so the update runs on the database
            // that holds that bill's tables.
            DBRoute dbRoute = new DBRoute(EntityMetadataCache
                    .getDataEntityType("pm_requirapplybill").getDBRouteKey());
            // The status update runs only after the save has succeeded.
            DB.executeBatch(dbRoute, "update t_pm_requirapplybillentry set fbalancestatus = 'A' where fentryid = ?", demandBillEntryId);
        }
        // The message lists a header line, the platform message, and then, for each failing bill
        // id, its bill number and error. The string id is parsed to a long so that it matches the
        // billNos keys; for example, "123" looks up 123L.
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            Map<String, String> saveErrorMsg =
                    BalanceInvExecuteHelper.getOperateErrorMsg(allErrorOrValidateInfo);
            Map<Object, String> billNos = result.getBillNos();
            message.append(ResManager.loadKDString("匹配明细保存失败：",
                    "BalanceInvSaveMatchResultStep_0", "scmc-im-business")).append("\n");
            message.append(result.getMessage()).append("\n");
            saveErrorMsg.forEach((billId, errorMsg) -> {
                String billNo = billNos.get(Long.parseLong(billId));
                message.append(ResManager.loadKDString("单据编号：", "BalanceInvSaveMatchResultStep_1",
                        "scmc-im-business")).append(billNo).append("\n");
                message.append(errorMsg);
            });
            stepResult.setDetailMsg(message.toString());
            // Only the result code and detail change; the success flag is left as constructed.
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
        }
        // processData is 1 whether or not the save succeeded.
        stepResult.setProcessData(1);
        return stepResult;
    }
}
