/*
 * Handles inventory bills tied to upstream purchase module receipts. buildWriteBackParam reads the
 * union-push records that link a batch of bills to pur_modulereceipt entries and returns
 * write-back data keyed by related entry id. deleteScmDownInvBill deletes a list of bills of one
 * entity, first unsubmitting or unauditing each one according to its status. Each bill is
 * processed on its own, and failures are caught and collected so the remaining bills are still
 * attempted. Every operation runs with ishasright and ignoreValidation set to "true".
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScmPurDownPushInvHelper {

    private static final String UNION_PUSH = "msisv_unionpush_record";
    private static final String REL_ENTITY_MODULERECEIPT = "pur_modulereceipt";

    /**
     * 构建写回上游参数
     * @param dataEntities 单据
     * @return Map<Long, Map<String,Object>>
     * key:关联单据体Id, value:参数
     */
    public static Map<Long, Map<String, Object>> buildWriteBackParam(final DynamicObject[] dataEntities){
        // Bill ids and bill numbers are both keyed by primary key, so push records can be matched
        // back to a bill number.
        Set<Object> targetIdSet = new HashSet<>(16);
        HashMap<Object, Object> billNoMap = new HashMap<>(16);
        for(DynamicObject dataEntity:dataEntities){
            Object targetId = dataEntity.getPkValue();
            targetIdSet.add(targetId);
            Object billNo = dataEntity.get("billno");
            billNoMap.put(targetId,billNo);
        }
        // 构建条件:目标单据Id在本批单据中,并且关联实体为上游记录单
        QFilter qFilter = new QFilter("tgtbillid","in",targetIdSet);
        QFilter relentityFilter = new QFilter("relentity","=",REL_ENTITY_MODULERECEIPT);
        qFilter.and(relentityFilter);
        DynamicObject[] unionPushList = BusinessDataServiceHelper.load(UNION_PUSH,
                "relentryid, tgtentity, tgtbillno, tgtbillid, tgtentryid",
                qFilter.toArray(),null
        );
        // 构建回写参数,按关联单据体Id存放
        Map<Long, Map<String, Object>> param = new HashMap<>(16);
        // One param map is stored per push record, keyed by relentryid; records sharing a
        // relentryid overwrite one another.
        for(DynamicObject push : unionPushList){
            Map<String,Object> map = new HashMap<>(16);
            Object targetId = push.get("tgtbillid");
            Object billNo = billNoMap.get(targetId);
            map.put("billno",billNo);
            map.put("billid",targetId);
            map.put("billtype",push.get("tgtentity"));
            map.put("entryid",push.get("tgtentryid"));
            param.put(push.getLong("relentryid"),map);
        }
        return param;
    }

    /**
     * 删除下游单据：按单据状态先撤销或反审核，再删除
     * @param param 参数
     * entityName: 实体名称
     * ids：List<Long> ids
     * @return Map<String, Object>
     */
    public static Map<String,Object> deleteScmDownInvBill(Map<String,Object> param){
        // The param map must carry an entityName string and an ids list; the casts are unchecked.
        String entityName = (String) param.get("entityName");
        List<Long> billIds = (List<Long>) param.get("ids");
		// Only billstatus is loaded, keyed by id; ids with no loaded bill are skipped silently.
		Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(entityName,"billstatus",new QFilter("id","in",billIds).toArray());
        // 批量删除,注意单据状态
        Map<String,Object> resultMap = new HashMap<>(16);
        Map<String,String> errorMap = new HashMap<>(16);
        // isSuccess starts true and turns false on the first failure. From then on, message holds
        // the same map of bill id string to error text.
        resultMap.put("isSuccess", true);
        for(Long billId : billIds){
            try {
                DynamicObject bill = billMap.get(billId);
                if(bill == null){
                    continue;
                }
                String biiStatus = bill.getString("billstatus");
                // Status A is deleted directly, B is unsubmitted then deleted, and C is unaudited
                // then deleted. Any other status is left untouched and still counts as success.
                switch (biiStatus){
                    case "A":
                        deleteSaveBill(billId,entityName);
                        break;
                    case "B":
                        deleteSubmitBill(billId,entityName);
                        break;
                    case "C":
                        deleteAuditBill(billId,entityName);
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                errorMap.put(String.valueOf(billId), e.getMessage());
                resultMap.put("isSuccess", false);
                resultMap.put("message", errorMap);
            }
        }
        return resultMap;
    }

    /**
     * Joins each error or validation message with a newline. When there are none, it falls back to
     * the result's own message so the exception text is not empty.
     */
    private static String buildErrorMessage(OperationResult result) {
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            stringBuilder.append(message);
            stringBuilder.append('\n');
        }
        if (stringBuilder.length() == 0) {
            // 无错误明细时使用操作结果消息
            stringBuilder.append(result.getMessage());
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * A fresh option is built for each operation call.
     */
    private static OperateOption buildOperation(){
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright","true");
        operateOption.setVariableValue("ignoreValidation","true");
        return operateOption;
    }

    private static void deleteSaveBill(Long billId,String entityName){
        OperationResult result = OperationServiceHelper.executeOperate("delete",entityName,new Long[]{billId},buildOperation());
        if(!result.isSuccess()){
            throw new KDBizException(buildErrorMessage(result));
        }
    }

    private static void deleteSubmitBill(Long billId,String entityName){
        // 先撤销再删除
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit",entityName,new Long[]{billId},buildOperation());
        if(!result.isSuccess()){
            throw new KDBizException(buildErrorMessage(result));
        }
        result = OperationServiceHelper.executeOperate("delete",entityName,new Long[]{billId},buildOperation());
        if(!result.isSuccess()){
            throw new KDBizException(buildErrorMessage(result));
        }
    }

    private static void deleteAuditBill(Long billId,String entityName){
        // 先反审核再删除
        OperationResult result = OperationServiceHelper.executeOperate("unaudit",entityName,new Long[]{billId},buildOperation());
        if(!result.isSuccess()){
            throw new KDBizException(buildErrorMessage(result));
        }
        result = OperationServiceHelper.executeOperate("delete",entityName,new Long[]{billId},buildOperation());
        if(!result.isSuccess()){
            throw new KDBizException(buildErrorMessage(result));
        }
    }

}
