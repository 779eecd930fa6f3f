/*
 * Marks purchase-requirement demand entries as balanced and then saves the workbench's match
 * detail entries. It reads the shared match detail list from the step context and collects the
 * demand entry ids to update. It runs one batch SQL update on those ids, then saves every entry
 * and empties the shared list.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工作台保存匹配明细步骤
 */
public class BalanceInvWorkBenchSaveMatchDetailStep extends AbstractBalanceInvWorkBenchStep {

    private static final Log logger = LogFactory.getLog(BalanceInvWorkBenchSaveMatchDetailStep.class);

    /**
     * 保存匹配明细
     */
    @Override
    public void innerExecute() {
        List<DynamicObject> matchDetailEntries = ctx.getMatchDetailEntries();
        // 需求单据需要更新平衡状态
        List<Object[]> demandBillEntryId = new ArrayList<>();
        // An entry qualifies only when its demand bill type is pm_requirapplybill and its
        // inventory stock type is "B". For example, such an entry with demandentryid 1001 adds the
        // row {1001}.
        for (DynamicObject matchResultEntry : matchDetailEntries) {
            String demandBillType = matchResultEntry.getString("demandbilltype");
            String invType = matchResultEntry.getString("invstocktype");
            // 需求申请单
            if ("pm_requirapplybill".equals(demandBillType) && "B".equals(invType)) {
                demandBillEntryId.add(new Object[]{matchResultEntry.getLong("demandentryid")});
            }
        }

        // With no qualifying entries, the batch update is skipped entirely.
        if (demandBillEntryId.size() > 0) {
            // The route comes from the pm_requirapplybill entity metadata, so the raw SQL runs
            // against the database that holds that entity's table.
            DBRoute dbRoute = new DBRoute(EntityMetadataCache.getDataEntityType("pm_requirapplybill").getDBRouteKey());
            DB.executeBatch(dbRoute, "UPDATE T_PM_REQUIRAPPLYBILLENTRY SET FBALANCESTATUS = 'A' WHERE FENTRYID = ?", demandBillEntryId);
        }
        // 保存匹配明细
        SaveServiceHelper.save(matchDetailEntries.toArray(new DynamicObject[0]));
        // Clearing the context's list after the save leaves anyone who later reads it from ctx
        // with an empty list.
        matchDetailEntries.clear();
        this.setProcessData(1);
    }
}
