/*
 * Matches demand entries against supply entries held in BalanceInvContext and turns the result
 * into match records, leftover-demand records and, optionally, reservations. Demand is grouped by
 * flexmetricid. Each demand is first matched exactly, by demand org plus allmatchfieldkey. Any
 * remaining quantity is then matched partially, where empty demand fields accept any value on the
 * paired supply field. Each match lowers the demand's demandqty in place and the shared
 * SupplyQtyInfo, and it adds a match entry to groupedMatchMap. Leftover demand goes to
 * entryIdUnMatchMap. execute then publishes both maps to the context, may reserve
 * purchase-requisition matches in a new transaction, and finally clears the demand collection.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.business.helper.botp.BOTPLinkHelper;

/**
 * One step of the balance-inventory run. Its instance fields collect results during execute and
 * are not reset anywhere in this class.
 */
public class BalanceInvMatchStep implements IBalanceInventoryStep {

    private Log logger = LogFactory.getLog(this.getClass().getName());

    /**
     * Filled with counts and a message by matchDemandAndSupply. execute switches it to
     * STEP_RESULT_E when stepErrorMsg is not empty.
     */
    private StepResult stepResult = new StepResult();

    // 存储单位精度的map
    private Map<Long,Integer> unitPrecisionCache = new HashMap<Long, Integer>();

    // 存储已匹配的分录，key: groupedString,用来分录ID快速定位 ; value: 匹配单据分录信息
    // 无持久化
    Map<String, List<DynamicObject>> groupedMatchMap = new HashMap<String, List<DynamicObject>>();

    // 存储未满足的需求分录ID，key : 需求分录ID;  value : 该需求单还未满足的分录数据
    Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>(16);

    /**
     * Gathers reservation failures from doReserve. Any content here marks the step as failed and
     * is appended to the detail message.
     */
    private StringBuilder stepErrorMsg = new StringBuilder();

    @Override
    public StepResult execute() {

        // 1.有序的匹配需求单和供应单 保存匹配分录,并同步扣减供应单和需求单数量
        BalanceInvContext ctx = BalanceInvContext.get();
        DynamicObjectCollection demandBillCol = ctx.getDemandBillCol();
        BalanceInventoryScheme scheme = ctx.getScheme();

        // 匹配完成后获取没有对应供应的分录,添加到未满足分录中
        this.matchDemandAndSupply(demandBillCol, scheme);

        // 计算完成后清空上下文中不需要的数据集合
        ctx.getSupplyBillGroupedMap().clear();
        // This clearing must follow matching, because matchOneBill reads remaining supply
        // quantities from this map.
        ctx.getEntryId2SupplyQtyMap().clear();
        // Hands the match and leftover maps built here to the shared context.
        ctx.setEntryIdUnMatchMap(entryIdUnMatchMap);
        ctx.setGroupedMatchMap(groupedMatchMap);

        // 获取评估后的是否预留参数
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        if(needReserve) {
            // Must run before the demand collection is cleared below, because doReserve collects
            // bill and entry IDs from it.
            doReserve();
        }

        // 执行完成后 清空需求单数据
        ctx.getDemandBillCol().clear();

        // 执行失败 记录异常
        if(!StringUtils.isEmpty(stepErrorMsg.toString())){
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
            // Appends the errors after the existing "matched/unmatched" detail, so the counts
            // message is kept.
            stepResult.setDetailMsg(new StringBuilder(stepResult.getDetailMsg()).append(stepErrorMsg).toString());
        }

        return stepResult;
    }

    /**
     * 正向匹配 需求单和供应单
     *
     * 匹配按照维度分组 在维度中按照需求单顺序匹配
     */
    private void matchDemandAndSupply(DynamicObjectCollection demandBills, BalanceInventoryScheme balanceScheme) {

        // Returns before any counts are written, so stepResult keeps its initial values for empty
        // input.
        if (demandBills == null || demandBills.isEmpty()) {
            return;
        }

        // 全量匹配
        BalanceInvContext ctx =  BalanceInvContext.get();
        // 匹配计数
        int matchCount = 0;
        // 记录未满足需求计数
        int unMatchCount = 0;

        // 匹配是否含空项的维度
        List<String> demandNullMatchFields = ctx.getScheme().getDemandNullMatchFields();
        // The two field lists are read in pairs by index: demand field i maps to supply field i.
        // The supply list must therefore be at least as long as the demand list.
        List<String> supplyNullMatchFields = ctx.getScheme().getSupplyNullMatchFields();

        // 1. 按维度分组 不区分组织
        Map<String, List<DynamicObject>> demandBillGroupedMap = demandBills.stream().
                collect(Collectors.groupingBy(demandBill -> demandBill.getString("entryentity.flexmetricid"), Collectors.toList()));

        // 2. 对分维度的需求单 按照前后顺序遍历 进行匹配
        for(Map.Entry<String, List<DynamicObject>> demandBillGroupedEntry : demandBillGroupedMap.entrySet()){
            // Restarts for each flexmetricid group, so the order stored on match entries is the
            // position within the group.
            int demandOrder = 0;
            List<DynamicObject> demandBillList = demandBillGroupedEntry.getValue();
            String groupValue = demandBillGroupedEntry.getKey();
            for (DynamicObject demandBill : demandBillList) {
                // 分录顺序用于当前匹配的记录
                demandOrder ++ ;
                // 记录原始需求数量
                BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");

                if(ctx.getDebugMode()){
                    logger.info("需求单精确开始匹配分录ID："+demandBill.getString("entryentity.billentryid")+"需求数量："+ originDemandBaseQty.toPlainString()+"\n");
                }
                // 对于0数量,无需匹配
                if(originDemandBaseQty.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }

                // 按照需求组织 + 维度获取完全匹配的供应单
                String allMatchKey = demandBill.getString("entryentity.demandorg")+"$"+demandBill.getString("allmatchfieldkey");
                if(ctx.getDebugMode()){
                    logger.info("匹配维度值："+allMatchKey+"\n");
                }
                // Exact-match candidates, looked up by "demandorg$allmatchfieldkey".
                List<DynamicObject> supplyBills = ctx.getSupplyNullGroupedMap().get(allMatchKey);

                StringBuilder nullMatchBuilder = new StringBuilder();
                // 特殊处理 空项 参与匹配方案

                Set<String> supplyNullFields = new HashSet<>();
                for(int i=0 ; i < demandNullMatchFields.size();i++){
                    final String field = demandNullMatchFields.get(i);
                    // A field counts as empty when it is null, an empty string, or a Long of 0L.
                    // For example, with demand fields [a, b], a empty and b = "X", the key becomes
                    // "null$X$", and the supply field paired with a is added to supplyNullFields.
                    if(BalanceInvExecuteHelper.getValue(demandBill,field) == null || StringUtils.isEmpty(BalanceInvExecuteHelper.getValue(demandBill,field).toString())
                            || (BalanceInvExecuteHelper.getValue(demandBill,field) instanceof Long && (Long)BalanceInvExecuteHelper.getValue(demandBill,field) == 0L)){
                        supplyNullFields.add(supplyNullMatchFields.get(i));
                        nullMatchBuilder.append("null");
                    }else {
                        nullMatchBuilder.append(demandBill.getString(field));
                    }
                    nullMatchBuilder.append("$");
                }
                // Compared later, field by field in the same order, with each candidate supply's
                // key from getSupplyNullMatchKey.
                String demandNullMatchKey = nullMatchBuilder.toString();
                // 存在完全匹配的供应单
                if (supplyBills != null && !supplyBills.isEmpty()) {
                    // 遍历供应单 生成匹配记录
                    for (DynamicObject supplyBill : supplyBills) {
                        // 校验需求数量
                        BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                        // Stops visiting supplies once the demand is fully met. The quantity is
                        // re-read each time because matchOneBill updates it.
                        if (curDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                        // 生成匹配数据
                        matchCount = matchOneBill(matchCount, demandOrder, demandBill, originDemandBaseQty, supplyBill);

                    }
                }

                // 匹配完成后 判断是否需要模糊匹配
                if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0 && !supplyNullFields.isEmpty()) {
                    // 需要null匹配时 使用供应单非null维度分组
                    supplyBills = ctx.getSupplyBillGroupedMap().get(demandBill.getString("entryentity.demandorg")+"$"+groupValue);
                    if (supplyBills != null && !supplyBills.isEmpty()) {
                        if(ctx.getDebugMode()){
                            logger.info("需求单开始模糊匹配分录ID："+demandBill.getString("entryentity.billentryid")+"需求数量："+ demandBill.getBigDecimal("entryentity.demandqty").toPlainString()+"\n");
                            logger.info("匹配维度值："+demandBill.getString("entryentity.demandorg")+"$"+groupValue+"\n");
                        }
                        // 存在部分匹配的供应单
                        for (DynamicObject supplyBill : supplyBills) {
                            // 校验需求数量
                            BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                            if (curDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            // 获取供应单部分维度匹配key
                            String supplyNullMatchKey = getSupplyNullMatchKey(supplyBill, supplyNullMatchFields, supplyNullFields);

                            // 满足部分维度条件才整体进行匹配
                            if(demandNullMatchKey.equals(supplyNullMatchKey)){
                                // 生成匹配数据
                                matchCount = matchOneBill(matchCount, demandOrder, demandBill, originDemandBaseQty, supplyBill);
                            }
                        }
                    }
                }
                // 需求有剩余的无对应供应也要记录到未满足分录中
                if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0) {
                    unMatchCount ++;

                    // 生成无供应的匹配数据
                    DynamicObject matchResultEntry = BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill,originDemandBaseQty,demandBill.getBigDecimal("entryentity.demandqty"),demandOrder);
                    if(ctx.getDebugMode()){
                        logger.info("分录："+demandBill.get("entryentity.billentryid")+"存在净需求数量"+demandBill.getBigDecimal("entryentity.demandqty"));
                    }
                    BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
                    UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill,demandQty);
                    unMatchInfo.setMatchEntryInfo(matchResultEntry);
                    // 记录分录未匹配数据
                    entryIdUnMatchMap.putIfAbsent(unMatchInfo.getEntryId(), new ArrayList<>());
                    entryIdUnMatchMap.get(unMatchInfo.getEntryId()).add(unMatchInfo);
                }

                if(ctx.getDebugMode()){
                    logger.info("分录："+demandBill.get("entryentity.billentryid")+"匹配结束");
                }
            }

        }
        // 填写步骤执行详情
        stepResult.setProcessData(matchCount + unMatchCount);
        stepResult.setDetailMsg(String.format(ResManager.loadKDString("匹配数据量：%1$s条，未匹配数据量：%2$s条。", "BalanceInvMatchStep_0",
                        "scmc-im-business",new Object[0]),
                matchCount,unMatchCount));
    }


    /**
     * 获取供应单部分维度匹配key
     */
    private String getSupplyNullMatchKey(DynamicObject supplyBill,List<String> supplyNullMatchFields,Set<String> supplyNullFields) {
        StringBuilder matchValueSb = new StringBuilder();
        for(String field : supplyNullMatchFields){

            if(BalanceInvExecuteHelper.getValue(supplyBill,field) != null && !supplyNullFields.contains(field)){
                matchValueSb.append(supplyBill.getString(field));
            }else {
                matchValueSb.append("null");
            }

            matchValueSb.append("$");

        }

        return matchValueSb.toString();

    }

    /**
     * Matches one demand against one supply and returns matchCount + 1 when a match is recorded.
     * It returns matchCount unchanged when the supply has no SupplyQtyInfo or no usable quantity
     * left.
     */
    private int matchOneBill(int matchCount, int demandOrder, DynamicObject demandBill, BigDecimal originDemandBaseQty, DynamicObject supplyBill) {

        BalanceInvContext ctx =  BalanceInvContext.get();
        BalanceInventoryScheme balanceScheme =  ctx.getScheme();
        // 获取需求组织id
        long demandOrgId = demandBill.getLong("entryentity.demandorg");
        // 获取组织供应关系
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        // 获取当前供应分录可供应数量
        SupplyQtyInfo supplyQtyInfo = ctx.getEntryId2SupplyQtyMap().get(supplyBill.getLong("entryentity.billentryid"));
        // Supply entries without quantity info in the context are skipped without a record.
        if(supplyQtyInfo == null){
            return matchCount;
        }
        BigDecimal supplyBaseQty = getSupplyBaseQty(supplyRelation, supplyBill, supplyQtyInfo);

        // An exhausted supply, or one capped to zero by safety stock, yields no match.
        if(supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0){
            // 无有效供应数量，不生成匹配
            return matchCount;
        }
        BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
        // 生成当前数量  当前需求分录还需满足数量和当前供应数量对比
        BigDecimal matchBaseQty = curDemandBaseQty.compareTo(supplyBaseQty) <= 0 ? curDemandBaseQty : supplyBaseQty;
        BigDecimal matchQty = BigDecimal.ZERO;
        BigDecimal matchQty2nd = BigDecimal.ZERO;

        // 计算当前匹配数量
        // 换算一 执行单位
        if(BalanceInvExecuteHelper.getValue(supplyBill,"entryentity.unit") != null){
            matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
                    supplyBill.getLong("entryentity.material"),
                    supplyBill.getLong("entryentity.unit"),
                    supplyBill.getLong("entryentity.baseunit"),
                    unitPrecisionCache);
        }

        // 换算二 辅助单位 除比例不同 数量不同  需要重新计算
        if(BalanceInvExecuteHelper.getValue(supplyBill,"entryentity.assistunit") != null && BalanceInvExecuteHelper.getValue(supplyBill,"entryentity.originassitqty") != null
                && supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0){
            // Scales the assist quantity by the supply's original ratio, rounded half-up to the
            // assist unit's precision. For example, base 6 × original assist 2 / original base 12
            // = 1.
            matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty")).divide(supplyBill.getBigDecimal("entryentity.originbaseqty"),
                    BalanceInvExecuteHelper.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"), unitPrecisionCache),
                    RoundingMode.HALF_UP);
        }

        // 创建匹配结果对象
        MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd,originDemandBaseQty,curDemandBaseQty);
        // 需求单还需满足匹配数量
        demandBill.set("entryentity.demandqty", curDemandBaseQty.subtract(matchBaseQty));  // 更新匹配后剩余的需求数量

        // 供应单扣减后 剩余供应数量
        // 扣减基本单位
        supplyQtyInfo.setBaseQty(supplyQtyInfo.getBaseQty().subtract(matchBaseQty));
        // 扣减单位数量
        supplyQtyInfo.setQty(supplyQtyInfo.getQty().subtract(matchQty));
        // 扣减辅助数量
        supplyQtyInfo.setQty2nd(supplyQtyInfo.getQty2nd().subtract(matchQty2nd));

        SupplySafeQtyInfo safeQtyInfo = supplyQtyInfo.getSafeQtyInfo();
        if(safeQtyInfo != null){
            // Total safety-stock availability is reduced by the base-unit match quantity.
            safeQtyInfo.setTotalQty(safeQtyInfo.getTotalQty().subtract(matchBaseQty));  // 更新供应单的总可用供应数量 -> 根据基本单位匹配数量扣减
        }

        // 匹配计数
        matchCount ++ ;
        // 匹配结果回填匹配分录信息
        DynamicObject matchResultEntry = BalanceInvExecuteHelper.addMatchResultEntry(demandBill, supplyBill, matchInfo, demandOrder);

        // 缓存已匹配单据
        // 构造匹配需求分录对应分组，key为当前允许重复汇总的维度

        String matchedGroupValue = BalanceInvExecuteHelper.getMatchedGroupValue(matchResultEntry);
        // The match entry is filed under the helper's group value; doReserve later walks these
        // entries.
        groupedMatchMap.putIfAbsent(matchedGroupValue, new ArrayList<>());
        groupedMatchMap.get(matchedGroupValue).add(matchResultEntry);
        return matchCount;
    }

    /**
     * 获取扣减安全可用后可用供应数量
     *
     * @param supplyRelation
     * @param supplyBill
     * @param supplyQtyInfo
     * @return
     */
    private BigDecimal getSupplyBaseQty(SupplyRelation supplyRelation, DynamicObject supplyBill, SupplyQtyInfo supplyQtyInfo) {
        // Safety stock may supply unless the org relation explicitly maps this supply org to
        // false.
        boolean safeInvCanSupply = true;
        if (supplyRelation != null && supplyRelation.getSupplyOrg2ProviderMap().containsKey(supplyBill.getLong("entryentity.supplyorgunit"))) {
            safeInvCanSupply = supplyRelation.getSupplyOrg2ProviderMap().get(supplyBill.getLong("entryentity.supplyorgunit"));

        }
        BigDecimal supplyBaseQty = supplyQtyInfo.getBaseQty();

        if(BalanceInvContext.get().getDebugMode()){
            logger.info("供应单分录ID："+supplyBill.getLong("entryentity.billentryid")+"，供应数量："+ supplyBaseQty.toPlainString());
        }

        // 如果安全库存不可供应 则取其中较小的并将数量扣减 安全库存数量
        if (!safeInvCanSupply && supplyQtyInfo.getSafeQtyInfo() != null) {

            BigDecimal usableQty = supplyQtyInfo.getSafeQtyInfo().getUsableQty();
            // When safety stock may not supply, the quantity is capped at usableQty. Supply 100
            // with usable 30 gives 30.
            supplyBaseQty = supplyBaseQty.compareTo(usableQty) > 0 ? usableQty : supplyBaseQty;
            if(BalanceInvContext.get().getDebugMode()){
                logger.info("供应单分录ID："+supplyBill.getLong("entryentity.billentryid")+"，安全库存不可供，扣除安全库存后可供应数量："+ supplyBaseQty.toPlainString());
            }
        }
        return supplyBaseQty;
    }


    /**
     * 根据匹配结果为采购申请单生成预留，并记录预留信息
     */
    private void doReserve() {

        Set<Long> ids = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        // 收集需求单ID和分录ID
        DynamicObjectCollection demandBillCol = BalanceInvContext.get().getDemandBillCol();
        for (DynamicObject dynamicObject : demandBillCol) {
            ids.add(dynamicObject.getLong("entryentity.billid"));
            entryIds.add(dynamicObject.getLong("entryentity.billentryid"));
        }
        // Nothing to reserve when there are no demand rows.
        if (ids.isEmpty() || entryIds.isEmpty()) {
            return;
        }

        // 获取来源需求头和分录相关信息
        Map<Long, Map<String, Object>> botpLink = BOTPLinkHelper
                .getDemandBOTPLinkBillEntryIds("pm_requirapplybill", "billentry", ids.toArray(new Long[0]),
                        entryIds.toArray(new Long[0]));

        // 按供应单类型归类
        Map<String, List<Map<String, Object>>> reserveParamList = new HashMap<>(16);
        Map<Long, String> srcReqBillId2CurBillId = new HashMap<>(16);
        // 供应单信息 已经写入到匹配结果中
        for(Map.Entry<String, List<DynamicObject>> entry : groupedMatchMap.entrySet()){
            for (DynamicObject matchInfo : entry.getValue()){
                String demandBillType = matchInfo.getString("demandbilltype");
                String invType = matchInfo.getString("invstocktype");
                // 非采购申请单或库存类型不为B时不进行预留
                if(!"pm_requirapplybill".equals(demandBillType) || !"B".equals(invType)){
                    continue;
                }
                String supplyBillType = matchInfo.getString("supplybilltype");
                Object billId = matchInfo.get("demandbillid");
                Object entryId = matchInfo.get("demandentryid");
                Map<String, Object> param = BalanceInvExecuteHelper.buildReserveParam(matchInfo, botpLink, true);
                Long srcBillEntryId = (Long) param.get("billEntryId");
                // The first current bill seen wins for each source entry ID. The value
                // "billId-entryId" is split on "-" in createPreSupplyRecordObj.
                srcReqBillId2CurBillId.computeIfAbsent(srcBillEntryId, key -> billId + "-" + entryId);
                // Parameters are grouped by supply bill type, because the reserve service below is
                // called once per type.
                reserveParamList.computeIfAbsent(supplyBillType, key -> new ArrayList<>()).add(param);
            }
        }

        // Runs in its own new transaction. A thrown exception marks it for rollback, discarding
        // the reservations and records made inside it.
        try (TXHandle h = TX.requiresNew("matchstep-generate-reserve")) {
            try {
                List<DynamicObject> preSupplyRecordList = new ArrayList<>();
                // 循环 批量生成预留
                for (Map.Entry<String, List<Map<String, Object>>> entry : reserveParamList.entrySet()) {
                    InventorySearchResult result = ReserveService.reserveBatchNoScheme(entry.getKey(), "pm_requirapplybill", false, entry.getValue());

                    // A non-success result only logs an error. Other supply types continue, and
                    // their records are still saved.
                    if (result.isSuccess()) {
                        // 保存预留数据到自定义表中
                        preSupplyRecordList.addAll(createPreSupplyRecordObj(result.getCol(), srcReqBillId2CurBillId));
                    } else {
                        // 失败提示
                        stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceInvGenMatchAdviseStep_3", "scmc-im-business", new Object[0])).append("\n");
                        stepErrorMsg.append(result.getErrMsg()).append("\n");
                    }
                }
                // 保存
                if (preSupplyRecordList.size() > 0) {
                    // Saves all records for successful types in one call, and only when there is
                    // at least one.
                    SaveServiceHelper.save(preSupplyRecordList.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                h.markRollback();
                logger.error(ex);
                stepErrorMsg.append(ResManager.loadKDString("调用预留服务失败：", "BalanceInvMatchStep_1", "scmc-im-business", new Object[0])).append("\n");
                // Debug mode appends the full stack trace; otherwise a generic message follows the
                // failure text.
                if (BalanceInvContext.get().getDebugMode()) {
                    // 将异常的详细信息记录到保存失败信息中
                    stepErrorMsg.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
                } else {
                    // 非调试模式 只提示通用信息
                    stepErrorMsg.append(ResManager.loadKDString("出现未知错误，请与管理员联系。","BalanceInvStepExecutor_1", "scmc-im-business", new Object[0]));

                }

            }
        }
    }

    /**
     * 创建预留成功 预留信息对象集合
     *
     * @param reserveRecordCol
     * @param srcReqBillId2CurBillId
     * @return
     */
    private List<DynamicObject> createPreSupplyRecordObj(DynamicObjectCollection reserveRecordCol, Map<Long, String> srcReqBillId2CurBillId) {
        // One timestamp is shared by every record created in this call.
        Date now = new Date();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject reserveRecord : reserveRecordCol) {
            DynamicObject preSupplyRecord = BusinessDataServiceHelper.newDynamicObject("balanceinv_pre_record");
            preSupplyRecord.set("reserverecord", reserveRecord.getPkValue());
            // The IDs stay 0 when a reservation's source entry has no entry in the map.
            Long reqBillId = 0L;
            Long reqBillEntryId = 0L;
            // 根据来源需求分录ID获取当前需求单信息
            Long srcBillEntryId = reserveRecord.getLong("billentry_id");
            String reqBillInfo = srcReqBillId2CurBillId.get(srcBillEntryId);
            if (StringUtils.isNotEmpty(reqBillInfo)) {
                // Splits the "billId-entryId" value built in doReserve back into its two numbers.
                String[] billInfo = reqBillInfo.split("-");
                reqBillId = Long.valueOf(billInfo[0]);
                reqBillEntryId = Long.valueOf(billInfo[1]);
            }
            preSupplyRecord.set("billid", reqBillId);
            preSupplyRecord.set("billentryid", reqBillEntryId);
            preSupplyRecord.set("createdate", now);
            result.add(preSupplyRecord);

        }
        return result;
    }


}
