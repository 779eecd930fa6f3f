/*
 * Fetches the supply rows that an inventory balance run can match against demand, and prepares
 * their quantities. buildGroupedSupplyBillData groups the context's demand bills by demand org.
 * For each org that has a supply policy, it builds per-entity match filters and null-value
 * filters, queries every supply entity, and stores two groupings of the rows in the context.
 * buildEntryId2SupplyQtyMap takes a caller-built filter map and queries each supply entity's
 * quantities. For real-balance rows it adds up totals per inventory dimension against safe stock,
 * then subtracts reserved quantities. It stores the entry-id map in the context. Both methods read
 * the scheme from the shared context and write their results back to it.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchOrderCalFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;

/**
 * 全量供应单据取数与预处理
 * <p>
 * 1. 按需求组织取出供需匹配的供应单据，并按匹配维度分组
 * 2. 按供应策略计算即时库存的排序值
 * 3. 计算供应数量，并扣减预留数量
 */
public class BalanceSupplyBillGetter {

    /**
     * Shared run context. The scheme, demand bills, debug flag and supply inventory level map are
     * read from it, and both public methods store their results in it.
     */
    private BalanceInvContext ctx;

    public BalanceSupplyBillGetter(BalanceInvContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 获取供应单据合并后的分组数据
     *
     * @param supplyEntryIdMap 供应实体（分录）可能的id集合（匹配时使用）
     * @return 取出的供应单据数量
     */
    public int buildGroupedSupplyBillData(Map<String, List<Long>> supplyEntryIdMap) {
        // The loop walks only the demand orgs that are keys of the supply policy map. An org that
        // has demand bills but no policy is never queried, and a policy org with no demand bills
        // is skipped.
        BalanceInventoryScheme scheme = ctx.getScheme();

        //供应单据分组数据
        Map<String, List<DynamicObject>> supplyBillsGroupedMap = new HashMap<>(16);
        //供应空值单据分组数据
        Map<String, List<DynamicObject>> supplyNullGroupedMap = new HashMap<>(16);
        //按需求组织分组需求单据
        Map<Long, DynamicObjectCollection> demandBillGroupedMap = groupDemandBillsByDemandOrg(ctx.getDemandBillCol());

        // Each org runs its own query, so a supply entry returned for two demand orgs is counted,
        // and grouped, twice.
        int processData = 0;
        for (Long demandOrgId : scheme.getSupplyPolicyMap().keySet()) {
            if (!demandBillGroupedMap.containsKey(demandOrgId)) {
                continue;
            }
            // The list holds the match filters per entity at index 0 and the null-value filters
            // per entity at index 1. getSupplyBillCol reads it by those indexes.
            List<Map<String, List<QFilter>>> supplyBillFilterMap = this.getSupplyBillFilterMap(supplyEntryIdMap, demandBillGroupedMap.get(demandOrgId), demandOrgId);
            DynamicObjectCollection supplyBillCol = this.getSupplyBillCol(supplyBillFilterMap, demandOrgId);
            processData = processData + supplyBillCol.size();
            for (DynamicObject supplyBill : supplyBillCol) {
                //供应单据数据（需求组织+匹配维度值组成的key分组）
                String groupValue = demandOrgId + "$" + supplyBill.getString("entryentity.flexmetricid");
                // The key is the org id, "$" and the match key, so org 100 with match key V gives
                // "100$V". If getString yields null, the concatenation gives "100$null".
                supplyBillsGroupedMap.computeIfAbsent(groupValue, k -> new ArrayList<>()).add(supplyBill);

                // allmatchfieldkey is built from every supply match field, including the
                // null-match fields left out of flexmetricid. The same row can therefore land in a
                // different, finer group here.
                groupValue = demandOrgId + "$" + supplyBill.getString("allmatchfieldkey");
                supplyNullGroupedMap.computeIfAbsent(groupValue, k -> new ArrayList<>()).add(supplyBill);
            }
        }
        //供应单据分组数据
        ctx.setSupplyBillGroupedMap(supplyBillsGroupedMap);
        //供应空值单据分组数据
        ctx.setSupplyNullGroupedMap(supplyNullGroupedMap);
        return processData;
    }

    /**
     * 构建供应数量数据
     *
     * @param balanceScheme 平衡方案
     */
    public void buildEntryId2SupplyQtyMap(Map<String, List<QFilter>> supplyBillFilterMap, BalanceInventoryScheme balanceScheme) {
        // The map is keyed by bill entry id across all entities, so a later row with the same id
        // replaces an earlier one.
        Map<Long, SupplyQtyInfo> supplyBaseQtyMap = new HashMap<>(16);
        //按供应实体查询供应数量
        for (String entityNum : balanceScheme.getSupplyDsList()) {
            // An entity with a missing or empty filter list is skipped instead of being queried
            // without a filter. Its entries then get no quantity info at all.
            List<QFilter> filterList = supplyBillFilterMap.get(entityNum);
            if (filterList == null || filterList.isEmpty()) {
                continue;
            }
            if (ctx.getDebugMode()) {
                logger.info(entityNum + "供应实体获取数量的过滤条件为：" + BalanceInvExecuteHelper.getStringFilter(filterList));
            }
            // The selector holds the four quantity fields, any inventory dimension fields mapped
            // by the supply model, and a constant safeinv column.
            String selector = this.getSupplyQtySelector(entityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, selector, filterList.toArray(new QFilter[0]), "");
            try {
                //将动态表达式的字段值传递到公式值字段上
                Map<String, String> formulaMap = this.getSupplyQtyFormulaMap(entityNum);
                // The row meta is taken before the map call and describes the columns as queried.
                // The formula function gets this meta.
                RowMeta rowMeta = dataSet.getRowMeta();
                if (!formulaMap.isEmpty()) {
                    // When no selected field is a formula, the map step is skipped and the rows
                    // are read as queried.
                    dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, formulaMap));
                }

                Map<String, InvLevelInfo> invLevelMap = ctx.getSupplyInvLevelMap();
                // Safe-stock totals are created anew for each entity's query. Rows only add to
                // them on the real-balance branch below, so they group that entity's rows alone.
                Map<String, SupplySafeQtyInfo> safeQtyInfoMap = new HashMap<>(16);

                for (Row row : dataSet) {
                    SupplyQtyInfo supplyQtyInfo = new SupplyQtyInfo();

                    BigDecimal baseQty = row.getBigDecimal("entryentity.usablebaseqty");
                    supplyQtyInfo.setBaseQty(baseQty);
                    // qty and the second quantity are set only when the column holds a non-blank
                    // value. Otherwise SupplyQtyInfo keeps whatever it was created with.
                    if (row.get("entryentity.qty") != null && StringUtils.isNotBlank(row.get("entryentity.qty").toString())) {
                        supplyQtyInfo.setQty(row.getBigDecimal("entryentity.qty"));
                    }
                    if (row.get("entryentity.assitqty") != null && StringUtils.isNotBlank(row.get("entryentity.assitqty").toString())) {
                        supplyQtyInfo.setQty2nd(row.getBigDecimal("entryentity.assitqty"));
                    }

                    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();

                    // Safe-stock tracking applies only to im_inv_realbalance rows, and only when
                    // the scheme has inventory dimension info and the context holds a non-empty
                    // level map.
                    if (invDimensionInfo != null && "im_inv_realbalance".equals(entityNum) && invLevelMap != null && !invLevelMap.isEmpty()) {
                        StringBuilder invDimensionValueBuilder = new StringBuilder();
                        List<String> supplyFields = invDimensionInfo.getSupplyFields();
                        for (String supplyField : supplyFields) {
                            // The key joins the dimension values in the order of the supply
                            // fields, each followed by "$". For example, values 5 and 9 give
                            // "5$9$". A lookup hits only when the level map keys use the same
                            // order and the trailing separator.
                            invDimensionValueBuilder.append(row.get(supplyField)).append("$");
                        }
                        if (invLevelMap.containsKey(invDimensionValueBuilder.toString())) {
                            // Every row with the same dimension key shares one SupplySafeQtyInfo.
                            // Its safe qty is copied once from the level map, and its total grows
                            // with each row.
                            SupplySafeQtyInfo supplySafeQtyInfo = safeQtyInfoMap.get(invDimensionValueBuilder.toString());
                            if (supplySafeQtyInfo == null) {
                                supplySafeQtyInfo = new SupplySafeQtyInfo();
                                supplySafeQtyInfo.setSafeQty(invLevelMap.get(invDimensionValueBuilder.toString()).getSafeQty());
                                safeQtyInfoMap.put(invDimensionValueBuilder.toString(), supplySafeQtyInfo);
                            }
                            // Example: two rows with base quantity 30 and 20 under one key give a
                            // total of 50, seen by both rows. The total uses the quantity before
                            // any reservation is subtracted.
                            supplySafeQtyInfo.setTotalQty(supplySafeQtyInfo.getTotalQty().add(baseQty));
                            supplyQtyInfo.setSafeQtyInfo(supplySafeQtyInfo);
                        }
                    }
                    supplyBaseQtyMap.put(row.getLong("entryentity.billentryid"), supplyQtyInfo);
                }
            } finally {
                // dataSet may have been replaced by the mapped set above, so the mapped set is the
                // one that gets closed.
                dataSet.close();
            }
        }
        //可用量扣减预留量逻辑
        this.subtractReserveQty(supplyBaseQtyMap);
        ctx.setEntryId2SupplyQtyMap(supplyBaseQtyMap);
    }

    /**
     * 将需求单据按需求组织分组
     *
     * @param demandBillCol 所有需求单据
     * @return 需求组织id与需求单据的映射
     */
    private Map<Long, DynamicObjectCollection> groupDemandBillsByDemandOrg(DynamicObjectCollection demandBillCol) {
        //找到同一需求组织下的需求单据
        Map<Long, DynamicObjectCollection> demandBillGroupedMap = new HashMap<>(16);
        // Demand rows are grouped by the demand org on their entry. All rows with the same org id
        // end up in one collection.
        for (DynamicObject demandBill : demandBillCol) {
            demandBillGroupedMap.computeIfAbsent(demandBill.getLong("entryentity.demandorg"),
                    k -> new DynamicObjectCollection()).add(demandBill);
        }
        return demandBillGroupedMap;
    }

    /**
     * 按需求组织构建供应单据过滤条件
     *
     * @param demandBillCol 同一需求组织下需求单据
     * @return 匹配过滤条件与空值过滤条件
     */
    private List<Map<String, List<QFilter>>> getSupplyBillFilterMap(Map<String, List<Long>> supplyEntryIdMap,
                                                                    DynamicObjectCollection demandBillCol, Long demandOrgId) {
        // For each supply entity, conditions on fields that the entity maps go into the match list
        // and are pushed into the query. Conditions on fields it lacks go into the null list under
        // model field names, and getSupplyBillCol applies them to the query result.
        BalanceInventoryScheme balanceScheme = ctx.getScheme();

        // The relation may be absent for this org. buildOwnerAndSupplyFilter then restricts the
        // supply org to the demand org itself.
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);

        MatchDimension matchDimension = balanceScheme.getMatchDimension();
        Map<String, String> fieldMatchMap = matchDimension.getDemand2SupplyMatchFieldMap();

        //每个供应实体一组匹配过滤条件
        Map<String, List<QFilter>> supplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());

        //每个供应实体一组空值供应过滤条件
        Map<String, List<QFilter>> nullSupplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());

        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        for (String entityNumber : balanceScheme.getSupplyDsList()) {
            // This maps model field names such as entryentity.stock to the entity's own field
            // names. An absent or empty value means the entity does not carry that field.
            Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(entityNumber);

            String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
            String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");

            String supplyWarehouseField = target2SourceFieldMap.get("entryentity.stock");
            String supplyLocationField = target2SourceFieldMap.get("entryentity.stockindex");
            String supplyStoreTypeField = target2SourceFieldMap.get("entryentity.stocktype");
            String supplyStoreStateField = target2SourceFieldMap.get("entryentity.stockstatus");

            String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");

            List<QFilter> matchFilterList = new ArrayList<>();
            // 空值供应过滤字段
            List<QFilter> nullFilterList = new ArrayList<>();

            // When entry ids are supplied, an entity without an id list is skipped. It gets no
            // entry in either map, so it is never queried.
            if (supplyEntryIdMap != null) {
                List<Long> supplyEntryIds = supplyEntryIdMap.get(entityNumber);
                if (supplyEntryIds == null || supplyEntryIdMap.isEmpty()) {
                    continue;
                }
                String materialField = target2SourceFieldMap.get("entryentity.material");
                String entryKey = "id";
                // 根据物料字段名确定单据分录id编码
                if (materialField.contains(".")) {
                    entryKey = materialField.split("\\.")[0] + ".id";
                }
                QFilter idFilter = new QFilter(entryKey, "in", supplyEntryIds);
                matchFilterList.add(idFilter);
            }

            // When both owner-type and supply-org fields are mapped, the filter goes into the
            // query. Otherwise the same rule is built on the model field names and goes to the
            // null list.
            if (StringUtils.isNotEmpty(ownerTypeField) && StringUtils.isNotEmpty(supplyOrgField)) {
                QFilter ownerAndSupplyFilter = this.buildOwnerAndSupplyFilter(ownerTypeField, supplyOrgField, demandOrgId, supplyRelation);
                if (ownerAndSupplyFilter != null) {
                    matchFilterList.add(ownerAndSupplyFilter);
                }
            } else {
                QFilter ownerAndSupplyFilter = this.buildOwnerAndSupplyFilter("entryentity.owertype", "entryentity.supplyorgunit", demandOrgId, supplyRelation);
                if (ownerAndSupplyFilter != null) {
                    nullFilterList.add(ownerAndSupplyFilter);
                }
            }

            // Real-balance rows get the full policy filter on stock org, warehouse, location,
            // stock type and stock status. Other entities are filtered only by stock org.
            if ("im_inv_realbalance".equals(entityNumber)) {
                // 构建供应策略的过滤条件
                matchFilterList.addAll(supplyPolicy.getPolicyFilterList(storageOrgField, supplyWarehouseField, supplyLocationField, supplyStoreTypeField, supplyStoreStateField, entityNumber));
            } else {
                // 按库存组织构建供应策略过滤条件，库存组织字段未映射时作为空值过滤
                QFilter supplyPolicyStockOrgFilter = supplyPolicy.getPrePolicyFilterList(storageOrgField);
                // When the stock org field is mapped, the policy filter joins the query. When it
                // is not mapped, the filter goes to the null list. A null policy filter adds
                // nothing.
                if (StringUtils.isNotEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
                    matchFilterList.add(supplyPolicyStockOrgFilter);
                } else if (StringUtils.isEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
                    nullFilterList.add(supplyPolicyStockOrgFilter);
                }
            }

            //需求单据中按匹配字段取出对应值的集合
            Map<String, Set<Object>> sourceValueMap = matchDimension.getSourceValueMap(demandBillCol);
            //排除需求的空值匹配字段
            List<String> demandNullMatchFields = balanceScheme.getDemandNullMatchFields();
            // Demand match fields listed as null-match get no supply filter at all.
            for (String demandNullMatchField : demandNullMatchFields) {
                sourceValueMap.remove(demandNullMatchField);
            }

            //遍历所有匹配字段值范围（需求字段，匹配值集合）
            for (Map.Entry<String, Set<Object>> sourceFieldEntry : sourceValueMap.entrySet()) {
                //查找供应中相同映射字段
                String supplyModelField = fieldMatchMap.get(sourceFieldEntry.getKey());
                // There are three cases. If the entity maps the supply field, a query filter
                // "source field in demand values" is added; for example, material values {1,2}
                // give "src.material in (1,2)". If the supply field exists but is not mapped, the
                // same condition goes to the null list on the model field name. If there is no
                // matching supply field, no filter is added.
                if (!StringUtils.isEmpty(supplyModelField) && !StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
                    //供应字段为：供应单据字段 in 需求单据字段的值
                    QFilter filter = new QFilter(target2SourceFieldMap.get(supplyModelField), "in", sourceFieldEntry.getValue());
                    matchFilterList.add(filter);
                } else if (!StringUtils.isEmpty(supplyModelField) && StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
                    nullFilterList.add(new QFilter(supplyModelField, "in", sourceFieldEntry.getValue()));
                }
            }
            //添加数据源过滤条件
            QFilter supplyFilter = supplyModel.getDataSourceFilter(entityNumber);
            if (supplyFilter != null) {
                matchFilterList.add(supplyFilter);
            }
            // Every entity that was not skipped gets an entry in both maps, even when a list is
            // empty.
            supplyFilterMap.put(entityNumber, matchFilterList);
            nullSupplyFilterMap.put(entityNumber, nullFilterList);
        }
        List<Map<String, List<QFilter>>> result = new ArrayList<>(2);
        result.add(supplyFilterMap);
        result.add(nullSupplyFilterMap);
        return result;
    }


    /**
     * 按匹配字段集合，取出相应的供应单据
     */
    private DynamicObjectCollection getSupplyBillCol(List<Map<String, List<QFilter>>> filterList, Long demandOrgId) {
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        // Index 0 holds the query filters and index 1 holds the in-memory filters, as built by
        // getSupplyBillFilterMap.
        Map<String, List<QFilter>> supplyBillFilterMap = filterList.get(0);
        Map<String, List<QFilter>> nullFieldFilterMap = filterList.get(1);
        //分别查询所有供应单库存数据，合并后返回
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();

        MatchDimension matchDimension = balanceScheme.getMatchDimension();
        SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        // Rows from entities other than real balance are collected here, sorted by date, and
        // appended after the real-balance rows.
        DynamicObjectCollection preRecordCollection = new DynamicObjectCollection();
        //查询所有供应单库存数据
        StringBuilder selectorBuilder = new StringBuilder();
        // HashMap iteration order is not specified. Real-balance rows are still always inserted at
        // the front, and all other rows are sorted after them.
        for (Map.Entry<String, List<QFilter>> supplyFilterEntry : supplyBillFilterMap.entrySet()) {
            String supplyEntityNumber = supplyFilterEntry.getKey();

            QFilter[] qFilters = supplyFilterEntry.getValue().toArray(new QFilter[0]);
            //供应可用库存的字段
            String selector = supplyModel.getMatchSelector(supplyEntityNumber);

            // The five priority columns start at -1 for every entity. Only the real-balance branch
            // runs MatchOrderCalFunc on these rows, so only there can they get other values.
            selectorBuilder.append(selector);
            selectorBuilder.append(",-1 as ").append("supplyorder");
            selectorBuilder.append(",-1 as ").append("priority");
            selectorBuilder.append(",-1 as ").append("supplypriority");
            selectorBuilder.append(",-1 as ").append("invstatuspriority");
            selectorBuilder.append(",-1 as ").append("invtypepriority");
            DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber, selectorBuilder.toString(), qFilters, "");
            if (ctx.getDebugMode()) {
                logger.info(BalanceInvExecuteHelper.getStringFilter(Arrays.asList(qFilters)));
            }
            // The builder is cleared so the next entity's selector does not carry this one's
            // fields.
            selectorBuilder.setLength(0);
            RowMeta rowMeta = dataSet.getRowMeta();
            //取出供应单中，需要拼接到匹配字段上的动态数据字段
            Map<String, String> targetFormulaMap = supplyModel.getTargetExpressionMap(supplyEntityNumber);

            // flexmetricid is built from the supply match fields minus the null-match fields.
            // allmatchfieldkey below uses the full list.
            List<String> matchFields = new ArrayList<>();
            matchFields.addAll(matchDimension.getSupplyMatchFields());
            matchFields.removeAll(balanceScheme.getSupplyNullMatchFields());
            dataSet = dataSet
                    .map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
                    .map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));
            // An empty allmatchfieldkey column is added first, so the next function finds its
            // target in the updated row meta.
            dataSet = dataSet.addField("''", "allmatchfieldkey");
            dataSet = dataSet
                    .map(new MatchDimensionTransFunc(dataSet.getRowMeta(), matchDimension.getSupplyMatchFields(), "allmatchfieldkey"));
            ORM orm = ORM.create();
            // Empty results add nothing and skip the sort and conversion steps.
            if (!dataSet.isEmpty()) {
                if ("im_inv_realbalance".equals(supplyEntityNumber)) {
                    //按供应策略规则，逐条计算数据的排序值
                    dataSet = dataSet.map(new MatchOrderCalFunc(supplyPolicy, dataSet.getRowMeta(), supplyRelation));
                    //按优先级字段升序排列
                    dataSet = dataSet.orderBy(new String[]{"invtypepriority", "invstatuspriority", "priority", "supplypriority", "supplyorder"});
                    //将数据从dataset转为供应单据数据，放在最前面
                    dynamicObjectCollection.addAll(0, orm.toPlainDynamicObjectCollection(dataSet));
                } else {
                    List<QFilter> dataSetFilter = nullFieldFilterMap.get(supplyEntityNumber);
                    if (dataSetFilter.size() > 0) {
                        // The null-value conditions are turned into a filter string and applied to
                        // the result. The rows are read by model field names such as
                        // entryentity.billdate, which is why model names work here.
                        dataSet = dataSet.filter(BalanceInvExecuteHelper.getStringFilter(dataSetFilter));
                    }
                    preRecordCollection.addAll(orm.toPlainDynamicObjectCollection(dataSet));
                }
            }
        }
        // Only the appended non-real-balance rows are reordered. The real-balance rows keep their
        // priority order.
        this.sortBySupplyDate(preRecordCollection);
        //把预占放到后面
        dynamicObjectCollection.addAll(preRecordCollection);
        return dynamicObjectCollection;
    }

    /**
     * 按单据日期升序排序，日期为空的排在前面
     *
     * @param preRecordCollection 预占供应单据
     */
    private void sortBySupplyDate(DynamicObjectCollection preRecordCollection) {
        // Example: dates null, 2 March and 1 March sort as null, 1 March, 2 March.
        preRecordCollection.sort((o1, o2) -> {
            Date date1 = o1.getDate("entryentity.billdate");
            Date date2 = o2.getDate("entryentity.billdate");
            if (date1 == null || date2 == null) {
                // A null date sorts first; two null dates compare as equal.
                if (date1 == null && date2 == null) {
                    return 0;
                }
                return date1 == null ? -1 : 1;
            }
            return date1.compareTo(date2);
        });
    }

    /**
     * 组装供应组织满足供应关系，或货主类型为供应商的过滤条件
     *
     * @param ownerTypeField 货主类型字段
     * @param supplyOrgField 供应组织字段
     * @param demandOrgId    需求组织
     * @param supplyRelation 供应关系
     * @return 过滤条件，无供应关系过滤条件时为null
     */
    private QFilter buildOwnerAndSupplyFilter(String ownerTypeField, String supplyOrgField, Long demandOrgId, SupplyRelation supplyRelation) {
        // Rows whose owner type is bd_supplier pass whatever their supply org is.
        QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
        QFilter relationFilter = null;
        // With a relation, the allowed supply orgs come from it. Without one, only the demand org
        // itself is allowed.
        if (supplyRelation != null) {
            relationFilter = supplyRelation.getRelationFilter(supplyOrgField);
        } else {
            relationFilter = new QFilter(supplyOrgField, "=", demandOrgId);
        }
        // The result is the relation condition OR the supplier-owner condition. A null relation
        // filter returns null, and the caller then adds no owner or org restriction.
        if (relationFilter != null) {
            return relationFilter.or(ownerTypeFilter);
        }
        return null;
    }

    /**
     * 读取预留记录，按分录汇总预留数量后，与供应数量进行冲减
     *
     * @param supplyBaseQtyMap 分录id与供应数量的映射
     */
    private void subtractReserveQty(Map<Long, SupplyQtyInfo> supplyBaseQtyMap) {
        // With no supply entries, the reserve query is skipped entirely.
        if (supplyBaseQtyMap.size() > 0) {
            // Only reserve records for the fetched entries with a positive base quantity and
            // ispredict true are read.
            QFilter qFilter = new QFilter("bal_entryid", "in", supplyBaseQtyMap.keySet())
                    .and("base_qty", ">", 0)
                    .and("ispredict", "=", true);
            Map<Long, Map<String, BigDecimal>> reserveQty = queryReserveQty(qFilter);
            for (Map.Entry<Long, Map<String, BigDecimal>> entry : reserveQty.entrySet()) {
                Long key = entry.getKey();
                SupplyQtyInfo supplyQtyInfo = supplyBaseQtyMap.get(key);
                if (supplyQtyInfo != null) {
                    this.dealQty(supplyQtyInfo, entry.getValue());
                }
            }
        }
    }

    private Map<Long, Map<String, BigDecimal>> queryReserveQty(QFilter qFilter) {
        Map<Long, Map<String, BigDecimal>> reserveQtyMap = new HashMap<>();
        // try-with-resources closes the reserve DataSet even if reading fails.
        try (DataSet reserveRecord = QueryServiceHelper.queryDataSet(ALGO, "msmod_reserve_record",
                "bal_entryid,qty,base_qty, qty2nd", new QFilter[]{qFilter}, null)) {
            for (Row row : reserveRecord) {
                Long balEntryId = row.getLong("bal_entryid");
                BigDecimal qty = row.getBigDecimal("qty");
                BigDecimal baseQty = row.getBigDecimal("base_qty");
                BigDecimal qty2nd = row.getBigDecimal("qty2nd");
                // Records are summed per bal_entryid under the same keys that dealQty reads. For
                // example, two records for entry 7 with base_qty 3 and 5 give 8.
                Map<String, BigDecimal> qtyMap = reserveQtyMap.get(balEntryId);
                if (qtyMap == null) {
                    qtyMap = new HashMap<>(4);
                } else {
                    qty = qty.add(qtyMap.get("entryentity.qty"));
                    baseQty = baseQty.add(qtyMap.get("entryentity.usablebaseqty"));
                    qty2nd = qty2nd.add(qtyMap.get("entryentity.assitqty"));
                }
                qtyMap.put("entryentity.qty", qty);
                qtyMap.put("entryentity.usablebaseqty", baseQty);
                qtyMap.put("entryentity.assitqty", qty2nd);
                reserveQtyMap.put(balEntryId, qtyMap);
            }
        }

        return reserveQtyMap;
    }

    private void dealQty(SupplyQtyInfo supplyQtyInfo, Map<String, BigDecimal> qtyMap) {
        // Each of the three quantities has its reserved amount subtracted and is floored at zero.
        // For example, 10 minus 4 gives 6, and 10 minus 12 gives 0. The safe-stock totals are not
        // adjusted.
        BigDecimal baseQty = supplyQtyInfo.getBaseQty().subtract(qtyMap.get("entryentity.usablebaseqty"));
        BigDecimal qty = supplyQtyInfo.getQty().subtract(qtyMap.get("entryentity.qty"));
        BigDecimal qty2nd = supplyQtyInfo.getQty2nd().subtract(qtyMap.get("entryentity.assitqty"));

        supplyQtyInfo.setBaseQty(baseQty.compareTo(BigDecimal.ZERO) > 0 ? baseQty : BigDecimal.ZERO);
        supplyQtyInfo.setQty(qty.compareTo(BigDecimal.ZERO) > 0 ? qty : BigDecimal.ZERO);
        supplyQtyInfo.setQty2nd(qty2nd.compareTo(BigDecimal.ZERO) > 0 ? qty2nd : BigDecimal.ZERO);
    }

    /**
     * The field list here must match getSupplyQtyFormulaMap, so the formula step sees the same
     * columns that were selected.
     */
    private String getSupplyQtySelector(String entityNum) {
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        List<String> fields = new ArrayList<>();
        fields.add("entryentity.billentryid");
        fields.add("entryentity.usablebaseqty");
        fields.add("entryentity.qty");
        fields.add("entryentity.assitqty");
        InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
        if (invDimensionInfo != null) {
            fields.addAll(invDimensionInfo.getSupplyFields());
        }
        StringBuilder selectorBuilder = new StringBuilder();
        selectorBuilder.append(supplyModel.getFieldSelector(entityNum, fields.toArray(new String[0])));
        //默认安全库存为0
        selectorBuilder.append(",0 as ").append("safeinv");
        return selectorBuilder.toString();
    }

    /**
     * The fields are the same as in getSupplyQtySelector. The supply model returns the formula for
     * each of them that the entity maps as an expression.
     */
    private Map<String, String> getSupplyQtyFormulaMap(String entityNum) {
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        List<String> fields = new ArrayList<>();
        fields.add("entryentity.billentryid");
        fields.add("entryentity.usablebaseqty");
        fields.add("entryentity.qty");
        fields.add("entryentity.assitqty");
        InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
        if (invDimensionInfo != null) {
            List<String> supplyFields = invDimensionInfo.getSupplyFields();
            for (String supplyField : supplyFields) {
                fields.add(supplyField);
            }
        }
        return supplyModel.getFieldFormulaMap(entityNum, fields.toArray(new String[0]));
    }

    /**
     * The class name is passed to every queryDataSet call in this class as its algo key.
     */
    private static final String ALGO = BalanceSupplyBillGetter.class.getName();
    private static final Log logger = LogFactory.getLog(BalanceSupplyBillGetter.class);

}
