/*
 * Collects the scheme's supply documents in two passes over the shared step context. The first
 * pass asks a BalanceSupplyBillGetter for the grouped supply bill data, then records the returned
 * count as the step's process data and as an info message. The second pass builds one filter list
 * per supply data source. It uses the scheme's supply relations, its supply policies and the
 * context's material set, and hands these lists to a second getter built over the same context to
 * fill the entry-id-to-supply-quantity map.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.balanceinv.BalanceSupplyBillGetter;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;

/**
 * @description: 获取供应数据并按照供需组织分组
 */
public class BalanceInvWorkBenchGetSupplyStep extends AbstractBalanceInvWorkBenchStep {
    @Override
    public void innerExecute() {
        buildGroupedSupplyBillData();
        buildSupplyQtyInfo();
    }

    private void buildSupplyQtyInfo() {
        BalanceInventoryScheme scheme = ctx.getScheme();
        Map<String, List<QFilter>> supplyQtyFilterMap = getSupplyQtyFilterMap(scheme);
        BalanceSupplyBillGetter getter = new BalanceSupplyBillGetter(ctx);
        getter.buildEntryId2SupplyQtyMap(supplyQtyFilterMap, scheme);
    }

    /**
     * 根据方案获取获取供应单据
     */
    private void buildGroupedSupplyBillData() {
        BalanceSupplyBillGetter getter = new BalanceSupplyBillGetter(ctx);
        // The returned count is used twice: as this step's process data and in the formatted info
        // message below.
        int processData = getter.buildGroupedSupplyBillData(null);
        setProcessData(processData);
        addInfoMessage(String.format(ResManager
                        .loadKDString("获取的供应数据共：%1$s条。", "BalanceInvGetSupplyStep_0", "scmc-im-business", new Object[] {}),
                processData));
    }

    /**
     * 依供货关系、供货政策构建各供应数据源的查询条件
     * @param balanceScheme 供需平衡方案
     * @return 供应数据源标识与其过滤条件的映射
     */
    private Map<String, List<QFilter>> getSupplyQtyFilterMap(BalanceInventoryScheme balanceScheme) {
        Map<Long, SupplyRelation> supplyRelationMap = balanceScheme.getSupplyRelationMap();
        Set<Long> supplyOrgSet = new HashSet<>();
        // A relation entry with a null value contributes its own key as a supply org; otherwise
        // every key of its supply-org-to-order map is added. For example, {10 -> null, 20 ->
        // relation with orgs 30 and 31} yields {10, 30, 31}.
        for (Map.Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
            if (supplyRelationEntry.getValue() == null) {
                supplyOrgSet.add(supplyRelationEntry.getKey());
                continue;
            }
            supplyOrgSet.addAll(supplyRelationEntry.getValue().getSupplyOrg2OrderMap().keySet());
        }
        // 供应政策
        Map<Long, SupplyPolicy> supplyPolicyMap = balanceScheme.getSupplyPolicyMap();
        Set<Long> storageOrgIdSet = new HashSet<>();
        // The storage org set is the union of the storage-org map keys across all supply policies,
        // so it is shared by every data source below.
        for (Map.Entry<Long, SupplyPolicy> supplyPolicyEntry : supplyPolicyMap.entrySet()) {
            storageOrgIdSet.addAll(supplyPolicyEntry.getValue().getStorageOrgSetMap().keySet());
        }
        Map<String, List<QFilter>> supplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        for (String entityNumber : balanceScheme.getSupplyDsList()) {
            // Field names are resolved per data source through the supply model, because each
            // source entity stores the balance entry's org, material and owner type under its own
            // field names.
            Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(entityNumber);
            String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
            String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");
            String materialField = target2SourceFieldMap.get("entryentity.material");
            String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");
            List<QFilter> matchFilterList = new ArrayList<>();
            // 供货组织
            if (!StringUtils.isEmpty(supplyOrgField)) {
                // This filter is added only when the data source maps a supply org field.
                QFilter supplyOrgFilter = new QFilter(supplyOrgField, "in", supplyOrgSet);
                // 如果有货主字段，则就算供应组织不在平衡方案的供货组织中也要查询进来
                // 因为可以通过货主提类型=供应商来判断该单据对于平衡方案来说是供应
                if (!StringUtils.isEmpty(ownerTypeField)) {
                    QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
                    supplyOrgFilter = supplyOrgFilter.or(ownerTypeFilter);
                }
                matchFilterList.add(supplyOrgFilter);
            }
            // 库存组织
            if (!StringUtils.isEmpty(storageOrgField)) {
                matchFilterList.add(new QFilter(storageOrgField, "in", storageOrgIdSet));
            }
            // 物料
            if (!StringUtils.isEmpty(materialField)) {
                matchFilterList.add(new QFilter(materialField, "in", ctx.getMaterialIdSet()));
            }
            // The data source's own filter is appended last and only when the supply model defines
            // one.
            QFilter dataSourceFilter = supplyModel.getDataSourceFilter(entityNumber);
            if (dataSourceFilter != null) {
                matchFilterList.add(dataSourceFilter);
            }
            // A data source that maps none of these fields and has no data source filter is still
            // put in the map, with an empty list.
            supplyFilterMap.put(entityNumber, matchFilterList);
        }
        return supplyFilterMap;
    }
}
