/*
 * Validates a balance-inventory scheme and returns every problem found as newline-terminated
 * messages, so an empty string means nothing was reported. checkSchemeDynamicObj reads the
 * scheme's DynamicObject and runs the organization, matching, demand, supply and (outside the
 * workbench) output checks in that order. The matching check fills the demand and supply
 * match-field sets that the demand and supply checks then require each model field mapping to
 * contain. checkSchemeInfo works on the BalanceInventoryScheme pojo instead: it first requires the
 * material requirement application bill among the demand sources, then compares required entry
 * fields of the demand and supply bills with the mapped target fields.
 */
package kd.scmc.im.business.balanceinv;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;

/**
 * 平衡利库-方案检查器
 */
public class BalanceInvSchemeChecker {

    /**
     * Value that the enable/enabled fields hold for a disabled record; equals is called on the
     * constant, so a null field value neither throws nor counts as disabled.
     */
    private static final String STATUS_DISABLE = "0";

    /**
     * Handed to BalanceInvExecuteHelper.isPropMustInput for demand-bill fields (the next map for
     * supply-bill fields); as instance fields, whatever the helper stores in them lasts as long as
     * this checker and is shared by repeated calls on it.
     */
    private Map<String, Boolean> demandPropMustInputMap = new HashMap<>();
    private Map<String, Boolean> supplyPropMustInputMap = new HashMap<>();

    /**
     * 检查平衡利库方案动态对象
     */
    public String checkSchemeDynamicObj(DynamicObject scheme, boolean isWorkBench) {
        // Each sub-check returns its own messages or an empty string, and they are concatenated
        // here in check order.
        StringBuilder msgBuilder = new StringBuilder();
        // A missing scheme yields only this one message and no other check runs, since every later
        // step dereferences the scheme.
        if (scheme == null) {
            msgBuilder.append(ResManager.loadKDString("平衡利库方案不存在或已禁用。", "IM-E-344671", "scmc-im-business", new Object[0]));
            return msgBuilder.toString();
        }
        // 01、组织参数检查
        msgBuilder.append(getOrgParamCheckMsg(scheme));
        // 02、匹配参数检查
        Set<String> demandMatchFields = new HashSet<>(16);
        // Both sets are filled by getMatchParamCheckMsg and read by the demand and supply checks,
        // so the matching check must run first; calling those checks earlier would iterate empty
        // sets and silently skip the match-field requirement.
        Set<String> supplyMatchFields = new HashSet<>(16);
        msgBuilder.append(getMatchParamCheckMsg(scheme, demandMatchFields, supplyMatchFields));
        // 03、需求参数检查
        msgBuilder.append(getDemandParamCheckMsg(scheme, demandMatchFields, isWorkBench));
        // 04、供应参数检查
        msgBuilder.append(getSupplyParamCheckMsg(scheme, supplyMatchFields));
        // 05、投放参数检查
        if (!isWorkBench) {
            // In workbench mode output parameters are not checked at all; the demand check also
            // skips its conversion-rule and split-rule checks when isWorkBench is true.
            msgBuilder.append(getOutPutParamCheckMsg(scheme));
        }
        return msgBuilder.toString();
    }

    /**
     * 投放参数检查
     */
    private String getOutPutParamCheckMsg(DynamicObject scheme) {
        StringBuilder msgBuilder = new StringBuilder();
        // Reports output-parameter rows whose automatic placement is on but whose conversion rule
        // is deleted or disabled.
        DynamicObjectCollection outPutEntries = scheme.getDynamicObjectCollection("autoputparamentry");
        // seq is bumped for every row, including rows with autoput off, so the reported number is
        // the row's 1-based position; e.g. a deleted rule on the third row is reported as row 3
        // even if rows 1 and 2 are not enabled.
        int seq = 0;
        for (DynamicObject outPutEntry : outPutEntries) {
            seq++;
            boolean autoOutPut = outPutEntry.getBoolean("autoput");
            if (autoOutPut) {
                // 投放参数启用时，检查投放转换规则的状态
                DynamicObject botpInfo = outPutEntry.getDynamicObject("autoputbotp");
                if (botpInfo == null) {
                    msgBuilder.append(String.format(ResManager.loadKDString("投放参数第%1$s行单据转换规则已被删除，请检查。", "BalanceInvPrepareStep_13", "scmc-im-business", new Object[0]), seq)).append("\n");
                    // A deleted rule has no enabled flag to read, so the row is finished after its
                    // message.
                    continue;
                }
                String enabled = botpInfo.getString("enabled");
                if (STATUS_DISABLE.equals(enabled)) {
                    msgBuilder.append(String.format(ResManager.loadKDString("单据转换规则“%1$s”已禁用，请检查。", "BalanceInvPrepareStep_9", "scmc-im-business", new Object[0]), botpInfo.get("number"))).append("\n");
                }
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 匹配参数检查
     */
    private String getMatchParamCheckMsg(DynamicObject scheme, Set<String> demandMatchFields, Set<String> supplyMatchFields) {
        StringBuilder msgBuilder = new StringBuilder();
        // The mapping dimension is read without a null check, so the scheme must reference one; a
        // disabled mapping is reported but its fields are still collected below.
        DynamicObject matchDimension = scheme.getDynamicObject("mappingdimen");
        boolean isEnable = matchDimension.getBoolean("isenable");
        if (!isEnable) {
            msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7", "scmc-im-business", new Object[0]), matchDimension.get("number"))).append("\n");
        }
        DynamicObjectCollection matchFieldCol = matchDimension.getDynamicObjectCollection("colsmap");
        DynamicObject targetObj = matchDimension.getDynamicObject("targetobj");
        // Column roles default to source side = demand bill, target side = supply bill; they swap
        // when the mapping's target object is the demand bill. Example: target
        // balanceinv_demandbill with a row sourcebillcol "a", targetobjcol "b" puts "b" in the
        // demand set and "a" in the supply set.
        String demandBillField = "sourcebillcol";
        String supplyBillField = "targetobjcol";
        if ("balanceinv_demandbill".equals(targetObj.get("number"))) {
            demandBillField = "targetobjcol";
            supplyBillField = "sourcebillcol";
        }
        for (DynamicObject matchFiledEntry : matchFieldCol) {
            String sourceFiled = matchFiledEntry.getString(demandBillField);
            String targetFiled = matchFiledEntry.getString(supplyBillField);
            // Sets drop duplicates, so a field mapped by several rows is required only once
            // downstream.
            demandMatchFields.add(sourceFiled);
            supplyMatchFields.add(targetFiled);
        }
        // Every empty-value fuzzy match row must name a demand field and a supply field that
        // appear in the mapped sets; each side is checked and reported separately, so one row can
        // produce two messages.
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("matchentry");
        for (DynamicObject entry : entries) {
            // 获取需求单据字段、供应单据字段
            String demandFieldKey = entry.getString("demandfieldkey");
            String supplyFieldKey = entry.getString("supplyfieldkey");
            if (!demandMatchFields.contains(demandFieldKey)) {
                msgBuilder.append(ResManager.loadKDString("空值模糊匹配字段中，平衡利库需求单据的字段“{0}”，必须包含在供需匹配维度映射字段中。", "BalanceInvPrepareStep_18", "scmc-im-business", new Object[] { demandFieldKey })).append("\n");
            }
            if (!supplyMatchFields.contains(supplyFieldKey)) {
                msgBuilder.append(ResManager.loadKDString("空值模糊匹配字段中，平衡利库供应单据的字段“{0}”，必须包含在供需匹配维度映射字段中。", "BalanceInvPrepareStep_19", "scmc-im-business", new Object[] { supplyFieldKey })).append("\n");
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Stops at the first step that fails: a missing requirement application bill is returned
     * alone, otherwise the required-field messages (possibly empty) are returned.
     */
    public String checkSchemeInfo(BalanceInventoryScheme balanceScheme) {
        // 检查是否包含了必包含的单据实体：物料需求申请单
        String checkMsg = checkBillInDemand("pm_requirapplybill", balanceScheme);
        if (StringUtils.isNotBlank(checkMsg)) {
            return checkMsg;
        }
        // 检查需求和供应模型字段映射是否存在为空的必填字段
        return getCheckMustInputFieldMsg(balanceScheme);
    }

    private String checkBillInDemand(String entityNum, BalanceInventoryScheme balanceScheme) {
        String errorMsg = null;
        // Membership is by entity number in the demand data-source map; the message uses the
        // bill's display name in the current locale, and null is returned when the bill is
        // present.
        if (!balanceScheme.getDemandDsMap().containsKey(entityNum)) {
            String billName = MetadataServiceHelper.getDataEntityType(entityNum).getDisplayName().getLocaleValue();
            errorMsg = String.format(ResManager.loadKDString("请设置%1$s在利库方案中的需求参数为参与利库运算。", "BalanceInvPrepareStep_2", "scmc-im-business", new Object[0]), billName);
        }
        return errorMsg;
    }

    /**
     * For each field of the demand bill's entryentity that the helper reports as must-input, every
     * demand data source's mapping must target "entryentity.<field>"; one message is added per
     * missing field per source, e.g. two required fields unmapped in three sources give six lines.
     */
    private String getCheckMustInputFieldMsg(BalanceInventoryScheme balanceScheme) {
        StringBuilder errorMsg = new StringBuilder();
        DemandModel demandModel = balanceScheme.getDemandModel();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();

        // 1、需求模型字段映射参数检查
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_demandbill");
        EntityType entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
        Collection<IDataEntityProperty> entryProps = entryEntity.getFields().values();
        for (IDataEntityProperty prop : entryProps) {
            boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, demandPropMustInputMap);
            if (mustInput) {
                for (String entityNum : demandModel.getDataSourceMap().keySet()) {
                    Set<String> targetFields = demandModel.getTargetFields(entityNum);
                    DynamicObject billFiledMap = demandModel.getBillFiledMap(entityNum);
                    // Target fields are compared with the entry prefix included, so a mapping
                    // target written without "entryentity." does not satisfy this check.
                    if (!targetFields.contains("entryentity." + prop.getName())) {
                        errorMsg.append(
                                String.format(ResManager.loadKDString("平衡利库需求单中字段%1$s为必录字段，但通用映射（编码：%2$s）中未配置此字段的映射，请检查。", "BalanceInvPrepareStep_10", "scmc-im-business", new Object[0]),
                                        "entryentity." + prop.getName(), billFiledMap.getString("number")))
                                .append("\n");
                    }
                }
            }
        }
        // 2、供应字段映射参数检查
        dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_supplybill");
        // Same pass as above for the supply bill's entry fields against each supply data source,
        // using the supply map for the helper.
        entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
        entryProps = entryEntity.getFields().values();
        for (IDataEntityProperty prop : entryProps) {
            boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, supplyPropMustInputMap);
            if (mustInput) {
                for (String entityNum : supplyModel.getDataSourceMap().keySet()) {
                    Set<String> targetFields = supplyModel.getTargetFields(entityNum);
                    DynamicObject billFiledMap = supplyModel.getBillFiledMap(entityNum);
                    if (!targetFields.contains("entryentity." + prop.getName())) {
                        errorMsg.append(
                                String.format(ResManager.loadKDString("平衡利库供应单中字段%1$s为必录字段，但通用映射（编码：%2$s）中未配置此字段的映射，请检查。", "BalanceInvPrepareStep_11", "scmc-im-business", new Object[0]),
                                        "entryentity." + prop.getName(), billFiledMap.getString("number")))
                                .append("\n");
                    }
                }
            }
        }

        return errorMsg.toString();
    }

    /**
     * 需求参数检查
     *
     * @param scheme            平衡利库方案
     * @param demandMatchFields 供需模型已映射字段
     * @param isWorkBench       是否工作台
     */
    private String getDemandParamCheckMsg(DynamicObject scheme, Set<String> demandMatchFields, boolean isWorkBench) {
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObject demandModelInfo = scheme.getDynamicObject("demandmodel");
        String enable = demandModelInfo.getString("enable");
        if (STATUS_DISABLE.equals(enable)) {
            msgBuilder.append(String.format(ResManager.loadKDString("需求模型（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_6", "scmc-im-business", new Object[0]), demandModelInfo.get("number"))).append("\n");
        }
        // For each demand-model data source: records its entity number for the source consistency
        // check below, reports a disabled field mapping, and collects the mapping's target
        // columns.
        DynamicObjectCollection modelEntries = demandModelInfo.getDynamicObjectCollection("entryentityds");
        Set<String> demandEntitySet = new HashSet<>(modelEntries.size());
        for (DynamicObject modelEntry : modelEntries) {
            String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
            demandEntitySet.add(entityNum);
            // 需求模型字段映射
            DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
            boolean isEnable = billFieldMapInfo.getBoolean("isenable");
            if (!isEnable) {
                msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7", "scmc-im-business", new Object[0]), billFieldMapInfo.get("number"))).append("\n");
            }
            // 需求字段集合
            DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
            Set<String> fields = new HashSet<>(colMaps.size());
            for (DynamicObject colMap : colMaps) {
                // Only targetobjcol is read here, with no swap as in the matching check, so match
                // fields are compared with the mapping's target side.
                String targetField = colMap.getString("targetobjcol");
                fields.add(targetField);
            }
            // 非安全库存单，需求必须包含供需匹配模型
            if (!entityNum.equals("invp_safestock_record")) {
                for (String demandMatchField : demandMatchFields) {
                    if (!fields.contains(demandMatchField)) {
                        msgBuilder.append(ResManager.loadKDString("供需匹配维度中，平衡利库需求单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。", "BalanceInvPrepareStep_16", "scmc-im-business",
                                new Object[] { demandMatchField, billFieldMapInfo.get("number") })).append("\n");
                    }
                }
            }
        }
        // 需求模型与需求来源一致性检查
        DynamicObjectCollection demandSrcEntries = scheme.getDynamicObjectCollection("demandsrcentry");
        // An index loop so that i + 1 gives the 1-based row number used in the deleted-rule
        // message.
        for (int i = 0; i < demandSrcEntries.size(); i++) {
            DynamicObject demandSrcEntry = demandSrcEntries.get(i);
            DynamicObject entityInfo = demandSrcEntry.getDynamicObject("demandsrc");
            String srcNumber = entityInfo.getString("number");
            // A scheme demand source that no longer appears among the demand model's data sources
            // is reported by its name.
            if (!demandEntitySet.contains(srcNumber)) {
                msgBuilder.append(String.format(ResManager.loadKDString("需求参数的需求数据来源中，需求来源实体“%1$s”已从需求模型的需求数据源配置中删除，请检查。", "BalanceInvPrepareStep_14", "scmc-im-business", new Object[0]),
                        entityInfo.getString("name"))).append("\n");
            }
            // 非安全库存单，检查输出结果单据转换规则
            if (!"invp_safestock_record".equals(srcNumber)) {
                // 投放转换规则非安全库存单且非工作台平衡利库，必录输出结果单据转换规则
                if (!isWorkBench) {
                    // 判断单据转换规则是否被禁用
                    DynamicObject botpInfo = demandSrcEntry.getDynamicObject("demoutputbotp");
                    if (botpInfo == null) {
                        msgBuilder.append(String.format(ResManager.loadKDString("需求参数的需求数据来源第%1$s行，生成输出结果单据转换规则已删除，请检查。", "BalanceInvPrepareStep_12", "scmc-im-business", new Object[0]), i + 1)).append("\n");
                        // Skips only the enabled check, which is all that remains for this row
                        // when the rule is deleted.
                        continue;
                    }
                    String enabled = botpInfo.getString("enabled");
                    if (STATUS_DISABLE.equals(enabled)) {
                        msgBuilder.append(String.format(ResManager.loadKDString("单据转换规则“%1$s”已禁用，请检查。", "BalanceInvPrepareStep_9", "scmc-im-business", new Object[0]), botpInfo.get("number")))
                                .append("\n");
                    }
                }
            }
        }
        if (!isWorkBench) {
            // 分单规则是否已禁用
            DynamicObject splitRule = scheme.getDynamicObject("splitrule");
            // No split rule configured means nothing to report; only a present but disabled rule
            // produces a message.
            if (splitRule != null && !splitRule.getBoolean("enable")) {
                msgBuilder.append(ResManager.loadKDString("需求参数中的分单规则（编码：{0}）已禁用，请检查。", "BalanceInvPrepareStep_20", "scmc-im-business",
                        new Object[] { splitRule.getString("number") })).append("\n");
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 组织参数检查
     */
    private String getOrgParamCheckMsg(DynamicObject scheme) {
        // Each organization row may lack an internal supply relation, which is then skipped, but
        // its inventory supply strategy is read without a null check and must be set.
        DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentryentity");
        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject orgEntry : orgEntries) {
            DynamicObject supplyRelationInfo = orgEntry.getDynamicObject("supplyrelation");
            DynamicObject invStrategy = orgEntry.getDynamicObject("invstrategy");
            if (supplyRelationInfo != null) {
                String enable = supplyRelationInfo.getString("enable");
                if (STATUS_DISABLE.equals(enable)) {
                    msgBuilder.append(String.format(ResManager.loadKDString("内部供应关系（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_4", "scmc-im-business", new Object[0]), supplyRelationInfo.get("number")))
                            .append("\n");
                }
            }
            String enable = invStrategy.getString("enable");
            if (STATUS_DISABLE.equals(enable)) {
                msgBuilder.append(String.format(ResManager.loadKDString("库存供应策略（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_5", "scmc-im-business", new Object[0]), invStrategy.get("number")))
                        .append("\n");
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 供应参数检查
     *
     * @param scheme            平衡利库方案
     * @param supplyMatchFields 供需模型已映射字段
     */
    private String getSupplyParamCheckMsg(DynamicObject scheme, Set<String> supplyMatchFields) {
        // Mirrors the demand check for the supply model, but has no conversion-rule, split-rule or
        // workbench handling.
        StringBuilder msgBuilder = new StringBuilder();
        // 供应模型-状态
        DynamicObject supplyModelInfo = scheme.getDynamicObject("supplymodel");
        String enable = supplyModelInfo.getString("enable");
        if (STATUS_DISABLE.equals(enable)) {
            msgBuilder.append(String.format(ResManager.loadKDString("供应模型（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_8", "scmc-im-business", new Object[0]), supplyModelInfo.get("number"))).append("\n");
        }
        // 供应模型数据源及字段映射检查
        DynamicObjectCollection modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
        // Entity numbers of the supply model's data sources, filled in the loop and used by the
        // supply source consistency check at the end.
        Set<String> supplyEntitySet = new HashSet<>(modelEntries.size());
        for (DynamicObject modelEntry : modelEntries) {
            String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
            supplyEntitySet.add(entityNum);
            // 供应模型字段映射
            DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
            boolean isEnable = billFieldMapInfo.getBoolean("isenable");
            if (!isEnable) {
                msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7", "scmc-im-business", new Object[0]), billFieldMapInfo.get("number"))).append("\n");
            }
            // 供应字段集合
            DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
            Set<String> fields = new HashSet<>(colMaps.size());
            for (DynamicObject colMap : colMaps) {
                String targetField = colMap.getString("targetobjcol");
                fields.add(targetField);
            }
            // 非安全库存单，供应必须包含供需匹配模型
            if (!entityNum.equals("invp_safestock_record")) {
                for (String supplyMatchField : supplyMatchFields) {
                    if (!fields.contains(supplyMatchField)) {
                        msgBuilder.append(ResManager.loadKDString("供需匹配维度中，平衡利库供应单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。", "BalanceInvPrepareStep_17",
                                "scmc-im-business", new Object[] { supplyMatchField, billFieldMapInfo.get("number") })).append("\n");
                    }
                }
            }
        }

        // 供应模型与供应来源一致性检查
        DynamicObjectCollection supplySrcEntries = scheme.getDynamicObjectCollection("supplysrcentry");
        // Each scheme supply source must still be one of the supply model's data sources;
        // otherwise it is reported by name.
        for (DynamicObject supplySrcEntry : supplySrcEntries) {
            DynamicObject entityInfo = supplySrcEntry.getDynamicObject("supplysrc");
            if (!supplyEntitySet.contains(entityInfo.getString("number"))) {
                msgBuilder.append(String.format(ResManager.loadKDString("供应参数的供应数据来源中，供应来源实体“%1$s”已从需求模型的需求数据源配置中删除，请检查。", "BalanceInvPrepareStep_15", "scmc-im-business", new Object[0]),
                        entityInfo.getString("name"))).append("\n");
            }
        }
        return msgBuilder.toString();
    }

}
