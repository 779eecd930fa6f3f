/*
 * Builds platform push arguments from a conversion rule record and either task rows or a list of
 * source ids, then runs ConvertServiceHelper.push. A KDException from the push is rethrown as is,
 * and any other exception is wrapped in a KDBizException that keeps only its message. The rule
 * record supplies the source and target entity numbers (the primary keys of its sourceentitynumber
 * and targetentitynumber references) and its id as the rule id. Both argument builders turn off
 * the permission check and ask for a conversion report. pushAndGetSuccessBill also fails on an
 * unsuccessful result, then loads the generated target bills.
 */
package kd.scmc.im.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * @Description 下推辅助类，适用于任务处理或由待处理任务下推单据
 */
public class PushServiceHelper {

    private static final Log log = LogFactory.getLog(PushServiceHelper.class);

    /**
     * 任务处理时的下推
     *
     * @param botpRuleDym   单据转换规则
     * @param taskDataColl  前台传入的数据列表：要生成任务处理数据实体的数据，例如任务待处理界面传入的数据或者任务创建的数据
     * @return 下推后执行结果
     */
    public static ConvertOperationResult push(DynamicObject botpRuleDym, DynamicObjectCollection taskDataColl) {
        // Each task row becomes a selected row holding the source bill id, and also the source
        // entry when the row has one.
        PushArgs args = buildTaskArgs(botpRuleDym, taskDataColl);
        return push(args);
    }

    /**
     * 根据ID列表作为源数据进行下推,主要目的时构建下推参数
     *
     * @param botpRuleDym  转换规则实体
     * @param idList       下推源数据ID
     * @return ConvertOperationResult   下推结果
     */
    public static ConvertOperationResult push(DynamicObject botpRuleDym, List<Object> idList) {
        // Each id becomes one whole-bill selected row with no entry key.
        PushArgs args = buildIdListArgs(botpRuleDym, idList);
        return push(args);
    }

    /**
     * 下推获取成功的下推生成的单据
     * @param botpRuleDym  转换规则实体
     * @param args         转换参数
     * @return 生成单据列表
     */
    public static List<DynamicObject> pushAndGetSuccessBill(DynamicObject botpRuleDym, PushArgs args) {
        //调用BOT平台的下推操作
        ConvertOperationResult convertOperationResult;
        // Same exception mapping as push(PushArgs), so callers only need to handle the KDException
        // family.
        try {
            // 调用基础服务的下推
            convertOperationResult = ConvertServiceHelper.push(args);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // On failure the thrown message is the result message followed by the string form of each
        // SourceBillReport, with no separators. For example, message "X" with reports r1 and r2
        // gives "X" + r1 + r2.
        if (!convertOperationResult.isSuccess()) {
            StringBuilder reports = new StringBuilder();
            reports.append(convertOperationResult.getMessage());
            for (SourceBillReport param : convertOperationResult.getBillReports()) {
                reports.append(param);
            }
            throw new KDBizException(reports.toString());
        }
        // Reached only after a successful push.
        return getBOTPPushBill(botpRuleDym, convertOperationResult);
    }

    /**
     * 获取生成单据列表
     * @param botpRuleDym   转换规则实体
     * @param convertOperationResult  转换结果
     * @return 已生成单据列表
     */
    public static List<DynamicObject> getBOTPPushBill(DynamicObject botpRuleDym,
                                                      ConvertOperationResult convertOperationResult) {
        // The target type comes from the rule, not from the result, so the rule passed in should
        // be the one the push used.
        String targetEntityNumber = getTargetEntityType(botpRuleDym);
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targetEntityNumber);
        // Loads the generated bills by passing BusinessDataServiceHelper::loadRefence as the
        // loader, together with the target entity metadata.
        return convertOperationResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, targetEntityType);
    }

    /**
     * 下推
     *
     * @param args   转换参数
     * @return 下推结果
     */
    public static ConvertOperationResult push(PushArgs args) {
        // Low-level entry point used by both public push overloads. It does not inspect isSuccess,
        // so callers must check the returned result themselves.
        try {
            //调用基础服务的下推
            return ConvertServiceHelper.push(args);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 任务处理时下推构造参数，设置单据转换参数的转换规则，原单，目标单等
     * @param botpRuleDym  转换规则实体
     * @param taskDataColl 前台传入的数据列表
     * @return 下推参数
     */
    private static PushArgs buildTaskArgs(DynamicObject botpRuleDym, DynamicObjectCollection taskDataColl) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(getSourceEntityType(botpRuleDym));
        pushArgs.setTargetEntityNumber(getTargetEntityType(botpRuleDym));
        // The rule id is read as a string from the rule's id field.
        pushArgs.setRuleId(botpRuleDym.getString("id"));
        pushArgs.setSelectedRows(buildTaskSelectedRows(taskDataColl));
        //任务处理产生的下推下游单据不检查权限
        pushArgs.setHasRight(false);
        // 构造下推报告
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * 构造下推参数 Id构造
     *
     * @param botpRuleDym  转换规则实体
     * @param idList 需要下推的源bill id
     * @return PushArgs 下推参数
     */
    private static PushArgs buildIdListArgs(DynamicObject botpRuleDym, List<Object> idList) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(getSourceEntityType(botpRuleDym));
        pushArgs.setTargetEntityNumber(getTargetEntityType(botpRuleDym));
        pushArgs.setRuleId(botpRuleDym.getString("id"));

        // The list is sized to the id count. A null idList throws a NullPointerException here.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(idList.size());
        for (Object id : idList) {
            // Duplicate ids are not merged; each one adds its own row.
            ListSelectedRow row = new ListSelectedRow(id, Boolean.TRUE);
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        //下推下游单据不检查权限
        pushArgs.setHasRight(false);
        // 构造下推报告
        pushArgs.setBuildConvReport(true);

        return pushArgs;
    }

    /**
     * 下推选择行构造
     *
     * @param taskDataColl  任务处理数据
     * @return 选择行构造
     */
    private static List<ListSelectedRow> buildTaskSelectedRows(DynamicObjectCollection taskDataColl) {
        List<ListSelectedRow> selectedRowList = new ArrayList<>(taskDataColl.size());
        for (DynamicObject taskData : taskDataColl) {
            // srcid is the source bill id and srcentryid the source entry id, both read as long
            // from each task row.
            long billId = taskData.getLong("srcid");
            long entryId = taskData.getLong("srcentryid");
            ListSelectedRow row;
            row = new ListSelectedRow(billId, Boolean.TRUE);
            // An entry id of 0 or less means no entry is set, so the row selects the whole bill.
            if (entryId > 0L) {
                // srcentrykey names the entry the entry id belongs to. It is read only when an
                // entry id is present.
                String entryKey = taskData.getString("srcentrykey");
                row.setEntryEntityKey(entryKey);
                row.setEntryPrimaryKeyValue(entryId);
            }
            selectedRowList.add(row);
        }
        return selectedRowList;
    }

    /**
     * 从下推转换规则实体中获取目标实体编号
     *
     * @param botpRuleDym 转换规则实体
     * @return 目标实体编号
     */
    private static String getTargetEntityType(DynamicObject botpRuleDym) {
        // Requires the targetentitynumber reference to be filled, and casts its primary key to
        // String.
        return (String) botpRuleDym.getDynamicObject("targetentitynumber").getPkValue();
    }

    /**
     * 从下推转换规则实体中获取原实体编号
     *
     * @param botpRuleDym 转换规则实体
     * @return 源单实体编号
     */
    private static String getSourceEntityType(DynamicObject botpRuleDym) {
        // Requires the sourceentitynumber reference to be filled, and casts its primary key to
        // String.
        return (String) botpRuleDym.getDynamicObject("sourceentitynumber").getPkValue();
    }

}
