/*
 * Collects the supply rows a balance-inventory run can allocate and the quantity still free on
 * each supply entry, and stores both in the shared BalanceInvContext. execute groups the demand
 * bills by demand org and, for each org, builds two filter lists per supply data source: one is
 * pushed into the database query, the other runs after field formulas have filled in model fields.
 * It queries and converts the supply rows and files each one under two group keys. It then reads
 * quantities for all supply data sources with a broader org and material filter, adds safe-stock
 * totals for im_inv_realbalance rows, and subtracts reserved quantities. The scheme, demand bills,
 * material IDs and supply inventory level map are read from the context, so they must be set
 * before execute runs.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchOrderCalFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 查询可用供应。
 * 1、获取供应单的数据。
 * 2、转换字段（缺省）
 * 3、增加供需标记符,供需标记符由：供需规则和公式字段拼接成，在分配时用来区分这条供应是被分配过
 * 4、按供需标记分组。最后整体有两个组
 *      1、获取所有的满足筛选条件的供应，按每条分录中对应的字段的值填充内容按供需标记符分组
 *      2、获取所有的满足筛选条件的供应，按所有匹配字段的填充内容按供需标记符分组
 *
 */
public class BalanceInvGetSupplyStep implements IBalanceInventoryStep {

    /**
     * Holds the processed-row count and message that execute returns; it is created once per
     * instance, so repeated execute calls overwrite the same object.
     */
    private StepResult stepResult = new StepResult();

    /**
     * Passed as the algo key to every QueryServiceHelper.queryDataSet call in this class; it is
     * the package name plus the simple class name.
     */
    private static final String ALGO = "kd.scmc.im.business.balanceinv.steps.impl."
        + BalanceInvGetSupplyStep.class.getSimpleName();

    /**
     * Used only when the context is in debug mode, to log the filters built for each query.
     */
    private Log logger = LogFactory.getLog(BalanceInvGetSupplyStep.class);

    /**
     * Demand orgs are taken from the supply policy map and then narrowed to those that still have
     * demand bills. Supply rows are fetched per org, so a supply row that matches several orgs is
     * stored and counted once for each of them. Quantity info is gathered after the loop, once for
     * all data sources, and does not depend on the per-org filters.
     */
    @Override
    public StepResult execute() {
        BalanceInvContext ctx = BalanceInvContext.get();
        BalanceInventoryScheme scheme = ctx.getScheme();

        // 按需求组织分组
        Map<String, List<DynamicObject>> supplyBillsGroupedMap = new HashMap<>();
        // 所有字段都使用供需规则时使用
        Map<String, List<DynamicObject>> supplyNullGroupedMap = new HashMap<>();

        Map<Long, DynamicObjectCollection> demandBillGroupedMap =
            groupDemandBillsByDemandOrg(ctx.getDemandBillCol());
        int processData = 0;
        for (Long demandOrgId : scheme.getSupplyPolicyMap().keySet()) {
            // 没有待平的需求不计算
            if (!demandBillGroupedMap.containsKey(demandOrgId)) {
                continue;
            }
            // Index 0 holds the filters that can be pushed into the database query, and index 1
            // holds the filters on fields the data source does not map; getSupplyBillCol relies on
            // this order.
            List<Map<String, List<QFilter>>> supplyBillFilterMap =
                getSupplyBillFilterMap(scheme, demandBillGroupedMap.get(demandOrgId), demandOrgId);
            // 待匹配的供应单
            DynamicObjectCollection supplyBillCol =
                getSupplyBillCol(supplyBillFilterMap, scheme, demandOrgId);
            for (DynamicObject supplyBill : supplyBillCol) {
                // Counts supply rows across all orgs; the same bill entry matched for two demand
                // orgs adds 2.
                processData++;
                // 按所有字段的字段值分组
                String groupValue =
                    demandOrgId + "$" + supplyBill
                        .getString("entryentity.flexmetricid");
                supplyBillsGroupedMap.putIfAbsent(groupValue, new ArrayList<>());
                supplyBillsGroupedMap.get(groupValue).add(supplyBill);
                // The second key uses allmatchfieldkey, which is built from every supply match
                // field, so the two maps can group the same row differently when some fields are
                // left to supply rules.
                groupValue =
                    demandOrgId + "$" + supplyBill
                        .getString("allmatchfieldkey");
                supplyNullGroupedMap.putIfAbsent(groupValue, new ArrayList<>());
                supplyNullGroupedMap.get(groupValue).add(supplyBill);
            }
        }
        ctx.setSupplyBillGroupedMap(supplyBillsGroupedMap);
        ctx.setSupplyNullGroupedMap(supplyNullGroupedMap);

        // These filters are built from the union of orgs and materials across the whole scheme, so
        // the quantity map can hold entries that no demand org's supply rows point to.
        Map<String, List<QFilter>> supplyQtyFilterMap = getSupplyQtyFilterMap(scheme);
        Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap = getEntryId2SupplyQtyMap(supplyQtyFilterMap, scheme);
        ctx.setEntryId2SupplyQtyMap(entryId2SupplyQtyMap);
        stepResult.setProcessData(processData);
        stepResult.setDetailMsg(String.format(
            ResManager.loadKDString("获取的供应数据共：%1$s条。", "BalanceInvGetSupplyStep_0", "scmc-im-business"),
            processData));
        return this.stepResult;
    }

    // 将需求按需求组织分组，用于后期关联
    private Map<Long, DynamicObjectCollection> groupDemandBillsByDemandOrg(
        DynamicObjectCollection demandBillCol) {
        Map<Long, DynamicObjectCollection> demandBillGroupedMap = new HashMap<>();

        for (DynamicObject demandBill : demandBillCol) {
            demandBillGroupedMap.putIfAbsent(demandBill.getLong("entryentity.demandorg"),
                new DynamicObjectCollection());
            demandBillGroupedMap.get(demandBill.getLong("entryentity.demandorg"))
                .add(demandBill);

        }
        return demandBillGroupedMap;
    }

    /**
     * 计算供应分录与预留记录使用量的关系。
     * @param supplyBillFilterMap
     * @param balanceScheme
     * @return entryid,SupplyInfo
     */
    private Map<Long, SupplyQtyInfo> getEntryId2SupplyQtyMap(
        Map<String, List<QFilter>> supplyBillFilterMap, BalanceInventoryScheme balanceScheme) {
        Map<Long, SupplyQtyInfo> supplyBaseQtyMap = new HashMap<>();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();

        for (String entityNum : balanceScheme.getSupplyDsList()) {
            List<QFilter> filterList = supplyBillFilterMap.get(entityNum);
            if (BalanceInvContext.get().getDebugMode()) {
                logger.info(entityNum + "的过滤条件为:" + BalanceInvExecuteHelper.getStringFilter(filterList));
            }
            // The selector lists model fields translated to source fields by getFieldSelector, so
            // the column names seen later on the row follow the model keys used in row.get.
            StringBuilder selectorBuilder = new StringBuilder();
            selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.billentryid"))
                .append(",");
            selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.usablebaseqty"))
                .append(",");
            selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.qty")).append(",");
            selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.assitqty"));
            InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
            if (invDimensionInfo != null) {
                List<String> supplyFields = invDimensionInfo.getSupplyFields();
                for (String supplyField : supplyFields) {
                    selectorBuilder.append(",");
                    selectorBuilder.append(supplyModel.getFieldSelector(entityNum, supplyField));
                }
            }
            // safeinv is a placeholder column fixed at 0 in the query result.
            selectorBuilder.append(",0 as ").append("safeinv");
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(ALGO, entityNum, selectorBuilder.toString(),
                    filterList.toArray(new QFilter[0]), "");
            // Only the formulas for the columns selected here are copied, so
            // BillFormulaValueTransFunc does not try to evaluate expressions for fields that are
            // missing from this dataset.
            Map<String, String> targetExpressionMap = supplyModel.getTargetExpressionMap(entityNum);
            Map<String, String> formulaMap = new HashMap<>();
            if (targetExpressionMap.containsKey("entryentity.billentryid")) {
                formulaMap.put("entryentity.billentryid",
                    targetExpressionMap.get("entryentity.billentryid"));
            }
            if (targetExpressionMap.containsKey("entryentity.usablebaseqty")) {
                formulaMap.put("entryentity.usablebaseqty",
                    targetExpressionMap.get("entryentity.usablebaseqty"));
            }
            if (targetExpressionMap.containsKey("entryentity.qty")) {
                formulaMap.put("entryentity.qty", targetExpressionMap.get("entryentity.qty"));
            }
            if (targetExpressionMap.containsKey("entryentity.assitqty")) {
                formulaMap.put("entryentity.assitqty",
                    targetExpressionMap.get("entryentity.assitqty"));
            }
            if (invDimensionInfo != null) {
                List<String> supplyFields = invDimensionInfo.getSupplyFields();
                for (String supplyField : supplyFields) {
                    if (targetExpressionMap.containsKey(supplyField)) {
                        formulaMap.put(supplyField, targetExpressionMap.get(supplyField));
                    }
                }
            }
            // The row meta is taken before the map call and handed to the transform, which
            // describes the input columns it converts.
            RowMeta rowMeta = dataSet.getRowMeta();
            if (!formulaMap.isEmpty()) {
                dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, formulaMap));
            }
            Map<String, InvLevelInfo> invLevelMap =
                BalanceInvContext.get().getSupplyInvLevelMap();
            // Safe-stock totals are keyed by the dimension value string and start empty for each
            // data source.
            Map<String, SupplySafeQtyInfo> safeQtyInfoMap = new HashMap<>();
            for (Row row : dataSet) {
                SupplyQtyInfo supplyQtyInfo = new SupplyQtyInfo();
                BigDecimal baseQty = row.getBigDecimal("entryentity.usablebaseqty");
                supplyQtyInfo.setBaseQty(baseQty);
                // 启用双单位，配置默认到规则，则结合流程看，qty和qty2nd肯定不为空
                // 单位只有一个则可能为空
                if (row.get("entryentity.qty") != null
                    && !StringUtils.isEmpty(row.get("entryentity.qty").toString())) {
                    supplyQtyInfo.setQty(row.getBigDecimal("entryentity.qty"));
                }
                if (row.get("entryentity.assitqty") != null
                    && !StringUtils.isEmpty(row.get("entryentity.assitqty").toString())) {
                    supplyQtyInfo.setQty2nd(row.getBigDecimal("entryentity.assitqty"));
                }
                // Safe-stock tracking applies only to im_inv_realbalance rows, and only when
                // dimension fields are configured and the context supplies a non-empty inventory
                // level map.
                if (invDimensionInfo != null && "im_inv_realbalance".equals(entityNum) && invLevelMap != null
                    && !invLevelMap.isEmpty()) {
                    // The key is each supply dimension value followed by "$". For example, values
                    // 10 and 20 give "10$20$", which must match the key format used in the
                    // inventory level map.
                    StringBuilder invDimensionValueBuilder = new StringBuilder();
                    List<String> supplyFields = invDimensionInfo.getSupplyFields();
                    for (String supplyField : supplyFields) {
                        invDimensionValueBuilder.append(row.get(supplyField))
                            .append("$");
                    }
                    if (invLevelMap.containsKey(invDimensionValueBuilder.toString())) {
                        SupplySafeQtyInfo supplySafeQtyInfo =
                            safeQtyInfoMap.get(invDimensionValueBuilder.toString());
                        // All rows with the same dimension key share one SupplySafeQtyInfo. Its
                        // safe qty is set once, from the level map, and its total grows with each
                        // row. For example, rows with base qty 5 and 7 give a shared total of 12,
                        // starting from whatever getTotalQty returns for a new object.
                        if (supplySafeQtyInfo == null) {
                            supplySafeQtyInfo = new SupplySafeQtyInfo();
                            supplySafeQtyInfo.setSafeQty(
                                invLevelMap.get(invDimensionValueBuilder.toString()).getSafeQty());
                            safeQtyInfoMap.put(invDimensionValueBuilder.toString(), supplySafeQtyInfo);
                        }
                        supplySafeQtyInfo.setTotalQty(supplySafeQtyInfo.getTotalQty().add(baseQty));
                        supplyQtyInfo.setSafeQtyInfo(supplySafeQtyInfo);
                    }
                }
                supplyBaseQtyMap.put(row.getLong("entryentity.billentryid"), supplyQtyInfo);
            }
        }
        // Runs once on the merged map, so reservations are matched by entry id whatever data
        // source the entry came from.
        subtractReserveQty(supplyBaseQtyMap);
        return supplyBaseQtyMap;
    }

    /**
     * 按需求组织对应的过滤条件，调用查询数据集方法获取供应数据。
     * @param filterList 供应单据的过滤条件
     * @param balanceScheme
     * @param demandOrgId
     * @return 供应数据
     */
    private DynamicObjectCollection getSupplyBillCol(List<Map<String, List<QFilter>>> filterList,
        BalanceInventoryScheme balanceScheme, Long demandOrgId) {
        Map<String, List<QFilter>> supplyBillFilterMap = filterList.get(0);
        Map<String, List<QFilter>> nullFieldFilterMap = filterList.get(1);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        MatchDimension matchDimension = balanceScheme.getMatchDimension();
        SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        DynamicObjectCollection preRecordCollection = new DynamicObjectCollection();
        StringBuilder selectorBuilder = new StringBuilder();
        for (Map.Entry<String, List<QFilter>> supplyFilterEntry : supplyBillFilterMap.entrySet()) {
            String supplyEntityNumber = supplyFilterEntry.getKey();
            QFilter[] qFilters = supplyFilterEntry.getValue().toArray(new QFilter[0]);
            String selector = supplyModel.getMatchSelector(supplyEntityNumber);
            selectorBuilder.append(selector);
            // The -1 columns are placeholders; for im_inv_realbalance, MatchOrderCalFunc later
            // fills them with the values used to sort.
            selectorBuilder.append(",-1 as ").append("supplyorder");
            selectorBuilder.append(",-1 as ").append("priority");
            selectorBuilder.append(",-1 as ").append("supplypriority");
            selectorBuilder.append(",-1 as ").append("invstatuspriority");
            selectorBuilder.append(",-1 as ").append("invtypepriority");
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber, selectorBuilder.toString(),
                    qFilters, "");
            if (BalanceInvContext.get().getDebugMode()) {
                logger.info("需求单过滤条件为："
                    + BalanceInvExecuteHelper.getStringFilter(Arrays.asList(qFilters)));
            }
            // Clears the builder so the next data source starts a fresh selector instead of
            // appending to this one.
            selectorBuilder.setLength(0);
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<String, String> targetFormulaMap =
                supplyModel.getTargetExpressionMap(supplyEntityNumber);
            // Match fields that are left to supply rules are removed, so entryentity.flexmetricid
            // holds only the values that the demand-side filters could already constrain.
            List<String> matchFields = new ArrayList<>();
            matchFields.addAll(matchDimension.getSupplyMatchFields());
            // 换个名称，表示去掉使用供需规则的字段，用来设置为空的字段
            matchFields.removeAll(balanceScheme.getSupplyNullMatchFields());
            // Formulas run first so that model fields exist on the row before
            // MatchDimensionTransFunc reads them to build the composite value.
            dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
                .map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));
            // Adds an empty allmatchfieldkey column first so the next transform has a field to
            // write the all-field composite into, using the widened row meta.
            dataSet = dataSet.addField("''", "allmatchfieldkey");
            dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(),
                matchDimension.getSupplyMatchFields(), "allmatchfieldkey"));
            ORM orm = ORM.create();
            if (!dataSet.isEmpty()) {
                if ("im_inv_realbalance".equals(supplyEntityNumber)) {
                    dataSet = dataSet
                        .map(new MatchOrderCalFunc(supplyPolicy, dataSet.getRowMeta(), supplyRelation));
                    // 按开启的规则排序
                    dataSet = dataSet.orderBy(
                        new String[] {"invtypepriority", "invstatuspriority",
                            "priority", "supplypriority",
                            "supplyorder"});
                    // Inserting at index 0 puts these rows ahead of anything already collected.
                    dynamicObjectCollection.addAll(0, orm.toPlainDynamicObjectCollection(dataSet));
                } else {
                    // 存在使用供需规则的字段，重新过滤一次
                    List<QFilter> dataSetFilter = nullFieldFilterMap.get(supplyEntityNumber);
                    if (dataSetFilter.size() > 0) {
                        dataSet = dataSet.filter(getStringFilter(dataSetFilter));
                    }
                    preRecordCollection.addAll(orm.toPlainDynamicObjectCollection(dataSet));
                }
            }
        }
        sortBySupplyDate(preRecordCollection);
        dynamicObjectCollection.addAll(preRecordCollection);
        return dynamicObjectCollection;
    }

    /**
     * Sorts in place with bill date ascending, and rows with no date come first. For example,
     * dates null, 3rd and 1st come out as null, 1st, 3rd.
     */
    private void sortBySupplyDate(DynamicObjectCollection preRecordCollection) {
        // 按单据日期升序排序，日期为空的在前
        preRecordCollection.sort((o1, o2) -> {
            Date date1 = o1.getDate("entryentity.billdate");
            Date date2 = o2.getDate("entryentity.billdate");
            if (date1 == null || date2 == null) {
                if (date1 == null && date2 == null) {
                    return 0;
                }
                // Only one date is null here; a null date sorts before any real date.
                return date1 == null ? -1 : 1;
            } else {
                return date1.compareTo(date2);
            }
        });
    }

    /**
     * 将过滤条件用and合并后转为字符串。
     * @param dataSetFilter
     * @return 合并后的过滤条件，无条件时为null
     */
    private String getStringFilter(List<QFilter> dataSetFilter) {
        QFilter qFilter = null;
        for (QFilter filter : dataSetFilter) {
            if (qFilter == null) {
                qFilter = filter;
            } else {
                qFilter = qFilter.and(filter);
            }
        }
        return qFilter == null ? null : qFilter.toString();
    }

    /***
     * 根据需求分录获取供应的过滤条件
     * @return 1、满足筛选条件的供应，2、使用供需规则的供应
     */
    private List<Map<String, List<QFilter>>> getSupplyBillFilterMap(BalanceInventoryScheme balanceScheme,
        DynamicObjectCollection demandBillCol, Long demandOrgId) {

        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
        MatchDimension matchDimension = balanceScheme.getMatchDimension();
        Map<String, String> fieldMatchMap = matchDimension.getDemand2SupplyMatchFieldMap();
        Map<String, List<QFilter>> supplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());
        Map<String, List<QFilter>> nullSupplyFilterMap =
            new HashMap<>(balanceScheme.getSupplyDsList().size());
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        for (String entityNumber : balanceScheme.getSupplyDsList()) {
            Map<String, String> target2SourceFieldMap =
                supplyModel.getTarget2SourceFieldMap(entityNumber);
            String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
            String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");
            String supplyWarehouseField = target2SourceFieldMap.get("entryentity.stock");
            String supplyLocationField = target2SourceFieldMap.get("entryentity.stockindex");
            String supplyStoreTypeField = target2SourceFieldMap.get("entryentity.stocktype");
            String supplyStoreStateField = target2SourceFieldMap.get("entryentity.stockstatus");
            String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");
            List<QFilter> matchFilterList = new ArrayList<>();
            List<QFilter> nullFilterList = new ArrayList<>();
            // The owner and supply-org condition goes into the database filter only when both
            // fields map to source columns; otherwise it is built on the model field names and
            // checked after the query.
            if (StringUtils.isNotEmpty(ownerTypeField) && StringUtils.isNotEmpty(supplyOrgField)) {
                QFilter ownerAndSupplyFilter = buildOwnerAndSupplyFilter(ownerTypeField, supplyOrgField,
                    demandOrgId, supplyRelation);
                if (ownerAndSupplyFilter != null) {
                    matchFilterList.add(ownerAndSupplyFilter);
                }
            } else {
                QFilter ownerAndSupplyFilter = buildOwnerAndSupplyFilter("entryentity.owertype",
                    "entryentity.supplyorgunit", demandOrgId, supplyRelation);
                if (ownerAndSupplyFilter != null) {
                    nullFilterList.add(ownerAndSupplyFilter);
                }
            }
            // im_inv_realbalance gets the full policy filter (storage org, warehouse, location,
            // stock type and stock status), while other sources get only the storage org
            // condition.
            if ("im_inv_realbalance".equals(entityNumber)) {
                matchFilterList.addAll(
                    supplyPolicy.getPolicyFilterList(storageOrgField, supplyWarehouseField,
                        supplyLocationField, supplyStoreTypeField, supplyStoreStateField, entityNumber));
            } else {
                QFilter supplyPolicyStockOrgFilter = supplyPolicy.getPrePolicyFilterList(storageOrgField);
                // The storage org condition goes to the match list when the source maps the field
                // and to the null list when it does not; if the policy returns null, neither list
                // gets it.
                if (StringUtils.isNotEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
                    matchFilterList.add(supplyPolicyStockOrgFilter);
                } else if (StringUtils.isEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
                    nullFilterList.add(supplyPolicyStockOrgFilter);
                }
            }

            // Collects, for each demand match field, the set of values found across this org's
            // demand bills. Fields left to supply rules are removed, so no value filter is built
            // for them.
            Map<String, Set<Object>> sourceValueMap = matchDimension.getSourceValueMap(demandBillCol);
            List<String> demandNullMatchFields = balanceScheme.getDemandNullMatchFields();
            for (String demandNullMatchField : demandNullMatchFields) {
                sourceValueMap.remove(demandNullMatchField);
            }
            // Each remaining field becomes an "in" filter on its supply counterpart. For example,
            // a demand field with values {1, 2} whose supply field maps to a source column adds
            // that column in (1, 2) to the match list. A demand field with no supply counterpart
            // adds nothing.
            for (Map.Entry<String, Set<Object>> sourceFieldEntry : sourceValueMap.entrySet()) {
                String supplyModelField = fieldMatchMap.get(sourceFieldEntry.getKey());
                // 将匹配值按字段填充
                if (!StringUtils.isEmpty(supplyModelField)
                    && !StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
                    QFilter filter = new QFilter(target2SourceFieldMap.get(supplyModelField), "in",
                        sourceFieldEntry.getValue());
                    matchFilterList.add(filter);
                } else if (!StringUtils.isEmpty(supplyModelField)
                    && StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
                    nullFilterList
                        .add(new QFilter(supplyModelField, "in", sourceFieldEntry.getValue()));
                }
            }
            // The data source's own filter is always pushed into the database query and never goes
            // to the post-query list.
            QFilter supplyFilter = supplyModel.getDataSourceFilter(entityNumber);
            if (supplyFilter != null) {
                matchFilterList.add(supplyFilter);
            }
            supplyFilterMap.put(entityNumber, matchFilterList);
            nullSupplyFilterMap.put(entityNumber, nullFilterList);
        }
        List<Map<String, List<QFilter>>> result = new ArrayList<>(2);
        result.add(supplyFilterMap);
        result.add(nullSupplyFilterMap);
        return result;
    }

    /**
     * Builds the condition "supply org meets the relation OR owner type = bd_supplier". With no
     * supply relation, the supply org must equal the demand org; for example, demand org 100 gives
     * supplyorg = 100 or owner type = bd_supplier. It returns null when the relation yields no
     * filter, and callers then add nothing.
     */
    private QFilter buildOwnerAndSupplyFilter(String ownerTypeField, String supplyOrgField,
        Long demandOrgId, SupplyRelation supplyRelation) {
        QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
        QFilter relationFilter = null;
        if (supplyRelation != null) {
            relationFilter = supplyRelation.getRelationFilter(supplyOrgField);
        } else {
            relationFilter = new QFilter(supplyOrgField, "=", demandOrgId);
        }
        if (relationFilter != null) {
            return relationFilter.or(ownerTypeFilter);
        }
        return null;
    }

    /**
     * 获取查询供应数量时各供应数据源的过滤条件。
     * @param balanceScheme
     * @return Map<供应数据源, 过滤条件>
     */
    private Map<String, List<QFilter>> getSupplyQtyFilterMap(BalanceInventoryScheme balanceScheme) {
        BalanceInvContext ctx = BalanceInvContext.get();
        // 存储需求单的供货关系
        Map<Long, SupplyRelation> supplyRelationMap = balanceScheme.getSupplyRelationMap();
        Set<Long> supplyOrgSet = new HashSet<>();
        for (Map.Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
            if (supplyRelationEntry.getValue() == null) {
                supplyOrgSet.add(supplyRelationEntry.getKey());
            } else {
                supplyOrgSet.addAll(supplyRelationEntry.getValue().getSupplyOrg2OrderMap().keySet());
            }
        }
        Map<Long, SupplyPolicy> supplyPolicyMap = balanceScheme.getSupplyPolicyMap();
        Set<Long> storageOrgIdSet = new HashSet<>();
        for (Map.Entry<Long, SupplyPolicy> supplyPolicyEntry : supplyPolicyMap.entrySet()) {
            storageOrgIdSet.addAll(supplyPolicyEntry.getValue().getStorageOrgSetMap().keySet());
        }

        Map<String, List<QFilter>> supplyFilterMap =
            new HashMap<>(balanceScheme.getSupplyDsList().size());
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        for (String entityNumber : balanceScheme.getSupplyDsList()) {
            Map<String, String> target2SourceFieldMap =
                supplyModel.getTarget2SourceFieldMap(entityNumber);
            String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
            String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");
            String materialField = target2SourceFieldMap.get("entryentity.material");
            String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");
            List<QFilter> matchFilterList = new ArrayList<>();
            if (!StringUtils.isEmpty(supplyOrgField)) {
                QFilter supplyOrgFilter = new QFilter(supplyOrgField, "in", supplyOrgSet);
                // Rows whose owner type is bd_supplier pass even when their supply org is outside
                // the set.
                if (!StringUtils.isEmpty(ownerTypeField)) {
                    QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
                    supplyOrgFilter = supplyOrgFilter.or(ownerTypeFilter);
                }
                matchFilterList.add(supplyOrgFilter);
            }
            if (!StringUtils.isEmpty(storageOrgField)) {
                matchFilterList.add(new QFilter(storageOrgField, "in", storageOrgIdSet));
            }
            if (!StringUtils.isEmpty(materialField)) {
                matchFilterList.add(new QFilter(materialField, "in", ctx.getMaterialIdSet()));
            }
            QFilter dataSourceFilter = supplyModel.getDataSourceFilter(entityNumber);
            if (dataSourceFilter != null) {
                matchFilterList.add(dataSourceFilter);
            }
            supplyFilterMap.put(entityNumber, matchFilterList);
        }
        return supplyFilterMap;
    }

    /**
     * 计算预留使用的数量。
     */
    private void subtractReserveQty(Map<Long, SupplyQtyInfo> supplyBaseQtyMap) {
        if (supplyBaseQtyMap.size() > 0) {
            QFilter qFilter =
                new QFilter("bal_entryid", "in", supplyBaseQtyMap.keySet())
                    .and("base_qty", ">", 0)
                    .and("ispredict", "=", true);
            Map<Long, Map<String, BigDecimal>> reserveQty = queryReserveQty(qFilter);
            for (Map.Entry<Long, Map<String, BigDecimal>> entry : reserveQty.entrySet()) {
                Long key = entry.getKey();
                SupplyQtyInfo supplyQtyInfo = supplyBaseQtyMap.get(key);
                if (supplyQtyInfo != null) {
                    dealQty(supplyQtyInfo, entry.getValue());
                }
            }
        }
    }

    /**
     * Sums qty, base_qty and qty2nd per bal_entryid and stores them under the model keys used by
     * SupplyQtyInfo. For example, two reservations of base qty 3 and 4 on entry 9 give 7 under
     * entryentity.usablebaseqty.
     */
    private Map<Long, Map<String, BigDecimal>> queryReserveQty(QFilter qFilter) {
        Map<Long, Map<String, BigDecimal>> reserveQtyMap = new HashMap<>();
        DataSet reserveRecord = QueryServiceHelper.queryDataSet(ALGO, "msmod_reserve_record",
            "bal_entryid,qty,base_qty, qty2nd", new QFilter[] {qFilter}, null);
        for (Row row : reserveRecord) {
            Long balEntryId = row.getLong("bal_entryid");
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal baseQty = row.getBigDecimal("base_qty");
            BigDecimal qty2nd = row.getBigDecimal("qty2nd");
            Map<String, BigDecimal> qtyMap = reserveQtyMap.get(balEntryId);

            // The first row for an entry stores its own values, and later rows add the running
            // totals to them.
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
        return reserveQtyMap;
    }

    /**
     * Subtracts the reserved totals from each of the three quantities and floors each result at
     * zero. For example, base qty 10 minus reserved 7 leaves 3, while 10 minus 12 leaves 0 rather
     * than -2.
     */
    private void dealQty(SupplyQtyInfo supplyQtyInfo, Map<String, BigDecimal> qtyMap) {
        BigDecimal baseQty = supplyQtyInfo.getBaseQty().subtract(qtyMap.get("entryentity.usablebaseqty"));
        BigDecimal qty = supplyQtyInfo.getQty().subtract(qtyMap.get("entryentity.qty"));
        BigDecimal qty2nd = supplyQtyInfo.getQty2nd().subtract(qtyMap.get("entryentity.assitqty"));
        // 不允许设置为负数
        supplyQtyInfo.setBaseQty(baseQty.compareTo(BigDecimal.ZERO) > 0 ? baseQty : BigDecimal.ZERO);
        supplyQtyInfo.setQty(qty.compareTo(BigDecimal.ZERO) > 0 ? qty : BigDecimal.ZERO);
        supplyQtyInfo.setQty2nd(qty2nd.compareTo(BigDecimal.ZERO) > 0 ? qty2nd : BigDecimal.ZERO);
    }
}
