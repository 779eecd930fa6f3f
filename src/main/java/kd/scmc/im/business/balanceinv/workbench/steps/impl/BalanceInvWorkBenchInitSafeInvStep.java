/*
 * Loads enabled safety stock records for the scheme's inventory level dimension and keys each safe
 * quantity by its dimension field values in the context's supply inventory level map.
 * checkDimension gates the run: the scheme needs dimension info that includes the business org
 * plus either material group or material. getNeedInitOrgIds then gathers the supply orgs flagged
 * FALSE in the provider maps, and the step ends early when none are found. getSafeInvDataSet
 * queries the records, and buildSafeInvInfo reads them inside a try-with-resources that closes the
 * data set afterwards.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;

/**
 * @description: 工作台-初始化安全库存
 */
public class BalanceInvWorkBenchInitSafeInvStep extends AbstractBalanceInvWorkBenchStep {
    /**
     * Passed as the algo key to every queryDataSet call in this step.
     */
    private static final String ALGO = "kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchInitSafeInvStep";
    public static final String SCMC_IM_BUSINESS = "scmc-im-business";

    @Override
    public void innerExecute() {
        // 检查方案中的库存水位维度是否满足初始化安全库存的条件
        if (!checkDimension()) {
            return;
        }
        // 需要查询安全库存的组织
        Set<Long> allOrgIdSet = getNeedInitOrgIds();
        if (allOrgIdSet.isEmpty()) {
            addInfoMessage(ResManager.loadKDString("需要查询安全库存的组织为空，无需初始化安全库存。",
                    "BalanceInvInitInvLevelStep_1", SCMC_IM_BUSINESS, new Object[] {}));
            return;
        }
        // 查询安全库存
        try (DataSet dataSet = getSafeInvDataSet(allOrgIdSet)) {
            buildSafeInvInfo(dataSet);
        }
    }

    /**
     * 构建安全库存纬度匹配信息
     */
    private void buildSafeInvInfo(DataSet dataSet) {
        // 安全库存纬度字段
        List<String> matchFields = ctx.getScheme().getInvDimensionInfo().getInvLevelFields();
        // A single builder is reused for every row's key and is cleared after each put.
        StringBuilder matchValueBuilder = new StringBuilder();
        int processData = 0;
        for (Row row : dataSet) {
            processData++;
            InvLevelInfo invLevelInfo = new InvLevelInfo();
            invLevelInfo.setSafeQty(row.getBigDecimal("safestock"));
            for (String matchField : matchFields) {
                // Each dimension value is followed by "$". With fields [bos_org, bd_material] and
                // values 100 and 200, the key is "100$200$". A null value appends the text "null".
                matchValueBuilder.append(row.get(matchField)).append("$");
            }
            // Rows with the same key overwrite earlier ones, so the last row read wins. In the
            // material branch rows are ordered oldest first by modify time, so the newest wins.
            ctx.getSupplyInvLevelMap().put(matchValueBuilder.toString(), invLevelInfo);
            matchValueBuilder.setLength(0);
        }
        // Process data counts every row read, including rows whose key replaced an earlier entry.
        setProcessData(processData);
    }

    /**
     * 查询安全库存
     * @return 獲取安全庫存的結果集
     */
    private DataSet getSafeInvDataSet(Set<Long> allOrgIdSet) {
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        QFilter orgFilter = new QFilter("bos_org", "in", allOrgIdSet);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 查询维度
        QFilter dimensionFilter = new QFilter("dimension", "=", balanceScheme.getInvLevelInfoId());
        Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
        DataSet dataSet;
        // With material in the dimension, records are filtered directly by the context's materials
        // and sorted oldest first, which makes the newest record win in buildSafeInvInfo.
        if (dimensionFields.contains("bd_material")) {
            String selector = "bos_org,bd_material,bd_warehouse,bd_materialgroupstandard,bd_materialgroup,safestock";
            QFilter materialFilter = new QFilter("bd_material", "in", ctx.getMaterialIdSet());
            dataSet = QueryServiceHelper.queryDataSet(ALGO, "invp_safestock_record", selector,
                    new QFilter[] {orgFilter, materialFilter, enableFilter, dimensionFilter}, "modifytime asc");
        } else {
            // This branch means the dimension has a material group but no material. Records are
            // queried without a material filter or sort order.
            String selector = "bos_org,bd_warehouse,bd_materialgroupstandard,bd_materialgroup,safestock";
            dataSet = QueryServiceHelper.queryDataSet(ALGO, "invp_safestock_record", selector,
                    new QFilter[] {orgFilter, enableFilter, dimensionFilter}, "");
            // 安全库存的分类对应到物料
            QFilter materialFilter = new QFilter("material", "in", ctx.getMaterialIdSet());
            DataSet matGroupDataSet = QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail", "group,material",
                    new QFilter[] {materialFilter}, "");
            // The join pairs each record with the materials of its group from
            // bd_materialgroupdetail, limited to the context's materials. Renaming material to
            // bd_material gives these rows the same columns as the material branch.
            dataSet = dataSet.join(matGroupDataSet).on("bd_materialgroup", "group")
                    .select((selector + ",material bd_material").split(",")).finish();
        }
        return dataSet;
    }

    private boolean checkDimension() {
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        // 获取库存水位纬度
        if (balanceScheme.getInvDimensionInfo() == null) {
            addInfoMessage(ResManager.loadKDString("方案中未维护库存水位维度，无需初始化安全库存。",
                    "BalanceInvInitInvLevelStep_0", SCMC_IM_BUSINESS, new Object[] {}));
            return false;
        }
        Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
        // For example, dimensions {bos_org, bd_materialgroup} pass, while {bd_material} alone
        // fails because the business org is missing.
        boolean needInit =
                dimensionFields.contains("bos_org") && (dimensionFields.contains("bd_materialgroup") || dimensionFields.contains("bd_material"));
        if (!needInit) {
            addInfoMessage(ResManager.loadKDString("库存水位维度不满足条件："
                    + "库存水位维度中必须有业务组织，物料分类或物料。", "BalanceInvInitInvLevelStep_2",
                    SCMC_IM_BUSINESS, new Object[] {}));
            return false;
        }
        return true;
    }

    private Set<Long> getNeedInitOrgIds() {
        Map<Long, SupplyRelation> supplyRelationMap = ctx.getScheme().getSupplyRelationMap();
        // 先获取所有的需要查询安全库存的供货组织
        Set<Long> allOrgIdSet = new HashSet<>(16);
        for (Map.Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
            // Unlike the supply step, a null relation adds nothing here, not even its own key.
            if (supplyRelationEntry.getValue() == null) {
                continue;
            }
            for (Map.Entry<Long, Boolean> supplyOrgEntry : supplyRelationEntry.getValue()
                    .getSupplyOrg2ProviderMap()
                    .entrySet()) {
                // Only orgs mapped to Boolean.FALSE are kept; TRUE or null values are skipped.
                if (Boolean.FALSE.equals(supplyOrgEntry.getValue())) {
                    allOrgIdSet.add(supplyOrgEntry.getKey());
                }
            }
        }
        return allOrgIdSet;
    }
}
