/*
 * Looks up warehouse setup records (im_warehousesetup) and warehouse location entries
 * (bd_warehouse) and reduces them to warehouse IDs, organisation IDs, setup records, start dates
 * or yes/no answers. Each public method builds a QFilter and then either streams rows through
 * QueryServiceHelper.queryDataSet or loads records with BusinessDataServiceHelper.loadFromCache.
 * The ID-array queries share getWarehouseID to read and close their DataSet. The map-based lookups
 * share getOrgWarehouseFilter to turn an organisation-to-warehouses map into one ORed condition.
 * isCan4Init and isCan4Inv combine isSet with isFinishInit. All methods are static, the only
 * shared state is the constant query key, and no call order is required.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

public class WarehouseHelper {

    /**
     * Query key passed to every queryDataSet call in this class. The location queries pass the
     * same class name directly.
     */
    private static final String algoKey = WarehouseHelper.class.getName();

    /**
     * Finished warehouses of one organisation: setup rows with initstatus "B" and enable "1". Null
     * or zero IDs are dropped by getWarehouseID.
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        QFilter qFilter1 = new QFilter("org.id", "=", orgId);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id", new QFilter[] {qFilter1, qFilter2, qFilter3}, null);
        return getWarehouseID(dataSet);
    }

    /**
     * Runs one query per organisation, so n IDs cost n round trips. A repeated ID overwrites its
     * own entry, and a null array throws on orgIds.length.
     */
    public static Map<Long, Long[]> getAllFinishInitWarehouseIDsByOrgIds(Long[] orgIds) {
        Map<Long, Long[]> getWarehouseIDs = new HashMap<Long, Long[]>(orgIds.length);
        for (Long orgId1 : orgIds) {
            getWarehouseIDs.put(orgId1, getAllFinishInitWarehouseIDs(orgId1));
        }
        return getWarehouseIDs;
    }

    /**
     * 获取货主所有已完成初始化的仓库
     * 
     * @param orgIds 货主列表
     * @return 仓库列表
     */
    public static List<Long> getAllFinishInitWarehouseIDsByOrgIds(List<Long> orgIds) {
        // Unlike the Long[] variants, this uses one cached load for all organisations. A warehouse
        // finished under two of the given organisations is therefore added twice.
        List<Long> wareHouseIds = new ArrayList<>(16);
        // 获取指定货主和初始化状态的仓库初始化数据,并获取数据包中对应仓库信息
        QFilter qFilter = new QFilter("org.id", "in", orgIds).and("initstatus", "=", "B")
                .and("enable", "=", "1");
        Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper
                .loadFromCache("im_warehousesetup", "warehouse", new QFilter[] {qFilter});
        if (whsSetupMap == null || whsSetupMap.isEmpty()) {
            return wareHouseIds;
        }
        // The loaded map is keyed by setup record, not by warehouse. A setup whose warehouse
        // reference is empty is skipped.
        for (Map.Entry<Object, DynamicObject> whsSetupEntry : whsSetupMap.entrySet()) {
            DynamicObject whsSetup = whsSetupEntry.getValue();
            DynamicObject warehouse = whsSetup.getDynamicObject("warehouse");
            if (warehouse == null) {
                continue;
            }
            wareHouseIds.add(warehouse.getLong("id"));
        }
        return wareHouseIds;
    }

    /**
     * Uses the same filters as getAllFinishInitWarehouseIDs but matches the organisation by
     * number. It returns warehouse IDs.
     */
    public static Long[] getAllFinishInitWarehouseNum(String orgNum) {
        QFilter qFilter1 = new QFilter("org.number", "=", orgNum);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id", new QFilter[] {qFilter1, qFilter2, qFilter3}, null);
        return getWarehouseID(dataSet);
    }

    /**
     * With isConsiderStatus false, initstatus and enable are ignored, so every warehouse with a
     * setup row for the organisation is returned.
     */
    public static Long[] getWarehouseIDsByOrg(Long orgID, boolean isConsiderStatus) {
        if (isConsiderStatus) {
            return getAllFinishInitWarehouseIDs(orgID);
        }
        QFilter qFilter1 = new QFilter("org.id", "=", orgID);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id", new QFilter[] {qFilter1}, null);

        return getWarehouseID(dataSet);
    }

    /**
     * 获取指定货主所有未结束初始化仓库的ID
     *
     * @param orgId 货主组织id
     * @return 仓库ID
     */
    public static Long[] getAllUnFinishInitWarehouseIDs(Long orgId) {
        // Not finished means initstatus "A" together with startstatus "B". Unlike the finished
        // queries, enable is not checked, and the organisation is matched on the "org" field
        // itself.
        QFilter orgf = new QFilter("org", "=", orgId);
        orgf.and(new QFilter("initstatus", "=", "A"));
        orgf.and(new QFilter("startstatus", "=", "B"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id", new QFilter[] {orgf}, null);
        return getWarehouseID(dataSet);
    }

    /**
     * 获取指定货主所有未结束初始化仓库的ID
     *
     * @param orgNum 货主组织编码
     * @return 仓库ID
     */
    public static Long[] getAllUnFinishInitWarehouseNum(String orgNum) {
        QFilter orgf = new QFilter("org.number", "=", orgNum);
        orgf.and(new QFilter("initstatus", "=", "A"));
        orgf.and(new QFilter("startstatus", "=", "B"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id", new QFilter[] {orgf}, null);
        return getWarehouseID(dataSet);
    }

    /**
     *
     * 仓库是否已经完成初始化
     *
     * @param orgID 组织ID
     * @param warehouseID 仓库ID
     * @return 是，否
     */
    public static boolean isFinishInit(Long orgID, Long warehouseID) {
        // Only the organisation and initstatus "B" are checked here, not enable. A finished but
        // disabled setup still yields true.
        QFilter qFilter1 = new QFilter("warehouse.id", "=", warehouseID);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter orgf = new QFilter("org.id", "=", orgID);
        DynamicObject whSet = BusinessDataServiceHelper
                .loadSingleFromCache("im_warehousesetup", new QFilter[] {qFilter1,
                        qFilter2, orgf});
        if (CommonUtils.isNull(whSet)) {
            return false;
        }
        return true;
    }

    /**
     * 判断仓库是否初始化结束 1、如果入参 boolean=true，则返回已初始化的仓库列表
     *
     * 2、如果入参 boolean=false，则返回未初始化的仓库列表
     *
     * @param warehouses 仓库列表
     * @param isFinished 是否初始化
     * @return 仓库信息列表
     */
    public static ArrayList<DynamicObject> isFinishInit(Long orgID,
            ArrayList<DynamicObject> warehouses, boolean isFinished) {
        // The null check happens before any query. The lookup then needs a single query for the
        // whole list, whatever its size.
        if (CommonUtils.isNull(warehouses)) {
            return null;
        }

        // 构建过滤条件
        Object[] warehouseIDs = new Object[warehouses.size()];
        // IDs are read with get("id"), while the unfinished branch later compares getPkValue().
        // Both must name the same key for the split to be consistent.
        for (int i = 0; i < warehouses.size(); i++) {
            warehouseIDs[i] = warehouses.get(i).get("id");
        }
        QFilter qFilter1 = new QFilter("warehouse.id", "in", warehouseIDs);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter orgf = new QFilter("org.id", "=", orgID);

        // 执行查询
        Map<Object, DynamicObject> whSets = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", "warehouse",
                new QFilter[] {qFilter1, qFilter2, orgf});

        // 查询结果处理
        if (isFinished) {
            if (CommonUtils.isNull(whSets)) {
                return null;
            }
            ArrayList<DynamicObject> finished = new ArrayList<>();
            // The returned objects come from the loaded setups' warehouse field, not from the
            // caller's list. Their order follows the cache map, not the input.
            for (DynamicObject whSet : whSets.values()) {
                finished.add(whSet.getDynamicObject("warehouse"));
            }
            return finished;
        } else {
            ArrayList<DynamicObject> unfinished = new ArrayList<>();
            Collection<DynamicObject> whSetCol = whSets.values();
            // With no finished setups at all, the caller's own list is returned as is, not a copy.
            if (CommonUtils.isNull(whSetCol)) {
                return warehouses;
            }
            // This is a nested scan over inputs times finished setups. Inputs keep their original
            // order, and isExist only turns true, so duplicates in the setups are harmless.
            for (DynamicObject wh : warehouses) {
                boolean isExist = false;
                Object whId = wh.getPkValue();
                for (DynamicObject whSet : whSetCol) {
                    if (whId.equals(whSet.getDynamicObject("warehouse").getPkValue())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    unfinished.add(wh);
                }
            }
            return unfinished;
        }
    }

    /**
     * 获取未初始化仓库
     *
     * @param orgWarehouseMap 组织与仓库列表映射
     * @return 未初始化仓库单据
     */
    public static Map<Object, DynamicObject> getAllUnInitWarehouse(
            HashMap<Long, Set<Long>> orgWarehouseMap) {
        // Both an empty-map call and a query with no matches give a map keyed by setup record.
        // That map carries the org and warehouse fields.
        Map<Object, DynamicObject> result = new HashMap<>();

        if (CommonUtils.isNull(orgWarehouseMap)) {
            return result;
        }

        // Only the listed organisation-warehouse pairs whose initstatus is "A" are matched.
        QFilter filter = buildUnInitFilter(orgWarehouseMap, "A");
        result = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "org,warehouse", new QFilter[] {filter});
        return result;
    }

    /**
     * 获取库存组织下已启用的所有仓库ID
     *
     * @param orgNum 仓储组织编码
     * @return 设置了仓库初始化单据的仓库ID
     */
    public static List<Long> getAllWarehouse(String orgNum) {
        List<Long> result = new ArrayList<>();
        if (CommonUtils.isNull(orgNum)) {
            return result;
        }

        // Enabled here means startstatus "B". initstatus and enable are not considered.
        QFilter orgf = new QFilter("org.number", "=", orgNum);
        orgf.and(new QFilter("startstatus", "=", "B"));

        String selects = "warehouse.id";
        Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", selects, new QFilter[] {orgf});
        // The result is the key set of the map that ArrayUtils builds from the loaded records
        // under the selected path.
        Map<Long, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects,
                warehouseDycs.values().toArray(new DynamicObject[0]));
        result = new ArrayList<>(warehouseMap.keySet());

        return result;
    }

    /**
     * 获取库存组织下已启用的仓库
     *
     * @param orgIds 仓储组织
     * @return 仓库id集合
     */
    public static List<Long> getAllWarehouse(List<Object> orgIds) {
        List<Long> result = new ArrayList<>();
        if (CommonUtils.isNull(orgIds)) {
            return result;
        }

        // Matches any of the organisations. Rows are read straight from the DataSet, so, unlike
        // getWarehouseID, null IDs are kept. A warehouse set up under two organisations appears
        // twice.
        QFilter orgf = new QFilter("org", "in", orgIds.toArray());
        orgf.and(new QFilter("startstatus", "=", "B"));

        String selects = "warehouse.id";
        DataSet whSetUpData = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                selects, new QFilter[] {orgf}, null);
        // Reassigning the DataSet to a resource variable makes try-with-resources close it after
        // reading, even on an exception.
        try (DataSet whSetUpData1 = whSetUpData) {

            while (whSetUpData1.hasNext()) {

                Row next = whSetUpData1.next();
                result.add(next.getLong(selects));
            }
        }

        return result;
    }

    /**
     * 统一获取组织集合下的开始初始化时间
     * 
     * @param orgWarehouseMap 组织、仓库集合
     * @return 组织、仓库对应的开始初始化时间
     */
    public static Map<String, Date> getOrgWarehouseSetupTime(
            Map<Long, Set<Long>> orgWarehouseMap) {
        if (CommonUtils.isNull(orgWarehouseMap)) {
            return new HashMap<>();
        }
        // The map reached this line with at least one entry, so the filter built from it is not
        // null.
        QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id,org.id,startdate,createtime", new QFilter[] {filter}, null);
        Map<String, Date> result = new HashMap<>(64);
        try (DataSet rows = dataSet) {
            while (rows.hasNext()) {
                Row next = rows.next();
                Long whId = next.getLong("warehouse.id");
                Long orgId = next.getLong("org.id");
                // The key has the form "orgId,warehouseId", for example org 100 and warehouse 200
                // give "100,200". Callers must build the same string to look up a date.
                StringBuilder sb = new StringBuilder();
                sb.append(orgId);
                sb.append(',');
                sb.append(whId);
                // When startdate is empty, the value falls back to DateUtils.getDate applied to
                // createtime. If two rows share a key, the later row wins.
                Date startupDate = next.getDate("startdate");
                startupDate = startupDate == null ? DateUtils.getDate(next.getDate("createtime"))
                        : startupDate;
                result.put(sb.toString(), startupDate);
            }
        }
        return result;
    }

    /**
     * 批量获取仓库初始化单数据包
     * 
     * @param orgWarehouseMap 组织、仓库集合
     * @return 仓库初始化单据
     */
    public static List<DynamicObject> getOrgWarehouseSetupTimeDyc(
            Map<Long, Set<Long>> orgWarehouseMap) {
        List<DynamicObject> result = new ArrayList<>();

        if (CommonUtils.isNull(orgWarehouseMap)) {
            return result;
        }

        // Uses the same org-and-warehouse filter as getOrgWarehouseSetupTime but returns whole
        // records. This lets callers apply their own startdate/createtime rule.
        QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);

        List<String> properties = Arrays.asList("org", "warehouse", "startdate", "createtime");
        // Joins to "org,warehouse,startdate,createtime", the select list for the cached load.
        String selects = StringUtils.join(properties.toArray(), ",");

        Map<Object, DynamicObject> wareHouseSetupDycMap = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", selects, new QFilter[] {filter});
        result = wareHouseSetupDycMap.values().stream().collect(Collectors.toList());
        return result;
    }

    /**
     * 按启用状态获取组织仓库对应的仓库初始化对象
     * 
     * @param setupStatus 启用状态
     * @param filter 附加过滤条件，可为空
     * @return 仓库初始化数据包
     */
    public static DynamicObject[] getSetupOrgWarehouse(String setupStatus, QFilter filter) {
        // The startstatus condition is always applied, and the optional filter is ANDed onto it.
        // Only startstatus, startdate and warehouse are loaded.
        QFilter unSetupF = new QFilter("startstatus", "=", setupStatus);
        unSetupF = filter == null ? unSetupF : unSetupF.and(filter);
        String selects = "startstatus,startdate,warehouse";
        Map<Object, DynamicObject> resultFromCache =
                BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selects,
                        unSetupF.toArray());
        return resultFromCache.values().toArray(new DynamicObject[0]);

    }

    /**
     * 判断仓库是否可以进行初始化
     *
     * @param orgId 组织ID
     * @param warehouseID 仓库ID
     * @return 是，否
     */
    public static boolean isCan4Init(Long orgId, Long warehouseID) {
        // true only when the warehouse has an enabled setup and is not finished under orgId.
        return isCan4InitOrInv(orgId, warehouseID, false);
    }

    /**
     * 判断仓库是否可以进行 出入库操作
     *
     * @param orgId 库存组织ID
     * @param warehouseID 仓库ID
     * @param isInv 是否Inv
     * @return 是，否
     */
    private static boolean isCan4InitOrInv(Long orgId, Long warehouseID, boolean isInv) {
        // A set warehouse allows stock operations once its initialisation has ended (isInv) and
        // initialisation only while it has not.
        if (isSet(warehouseID) && isFinishInit(orgId, warehouseID) == isInv) {
            return true;
        }
        return false;
    }

    /**
     * 判断仓库是否可进行出入库操作
     *
     * @param orgId 库存组织ID
     * @param warehouseID 仓库ID
     * @return true：可进行出入库操作
     */
    public static boolean isCan4Inv(Long orgId, Long warehouseID) {
        // Example: warehouse 5 with an enabled setup under org 1 and initstatus "A" gives
        // isCan4Init true and isCan4Inv false. Once initstatus is "B" the two answers swap.
        return isCan4InitOrInv(orgId, warehouseID, true);
    }

    /**
     * 判断是否存在WarehouseSet
     *
     * @param warehouseID 仓库ID
     * @return 是，否
     */
    public static boolean isExistWarehouseSet(Long warehouseID) {
        // Matches any enabled setup for the warehouse, whatever the organisation.
        return isSet(warehouseID);
    }

    /**
     * 获取库存组织下已启用的所有仓库ID
     *
     * @param orgID 库存组织ID
     * @return 仓库ID
     */
    public static Long[] getAllWarehouseIDs(Long orgID) {
        // Wraps the single organisation in a list so the same query runs as for many
        // organisations. Duplicate and null IDs pass through unchanged.
        return getAllWarehouse(Collections.singletonList(orgID)).toArray(new Long[0]);
    }

    /**
     *
     * 获取库存组织下已启用的所有仓库ID
     *
     * @param orgNum 库存组织编码
     * @return 仓库ID
     */
    public static Long[] getAllWarehouseIDsNum(String orgNum) {
        // Delegates to the number-based lookup, which selects setups with startstatus "B".
        return getAllWarehouse(orgNum).toArray(new Long[0]);
    }

    /**
     * Collects the warehouses referenced by each row under warehouseKey, then loads their setups
     * for orgId in one query. Warehouse primary keys must be Long for the casts.
     */
    public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId,
            DynamicObjectCollection dtCol, String warehouseKey) {
        Set<Long> whIds = new HashSet<>();
        for (DynamicObject dymCol : dtCol) {
            DynamicObject wh = dymCol.getDynamicObject(warehouseKey);
            if (wh == null) {
                continue;
            }
            Long whId = (Long) wh.getPkValue();
            whIds.add(whId);
        }

        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and(new QFilter("warehouse.id", "in", whIds));
        Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup",
                "operatoruser, materialgrpnumber, materialnumber, materialmasterid,warehouse",
                new QFilter[] {filter});
        // Maps warehouse ID to setup record. Warehouses without a setup under orgId are absent,
        // and if one warehouse had several setups, the last one loaded would win.
        Map<Long, DynamicObject> map = new HashMap<>(setUps.size());
        for (DynamicObject setupDym : setUps.values()) {
            DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
            Long whId = (Long) warehouse.getPkValue();
            map.put(whId, setupDym);
        }
        return map;
    }

    /**
     * 按形态转换单据形态进行更加细致的仓库约束获取
     *
     * @param orgId 组织id
     * @param dtCol 单据行
     * @param warehouseKey 仓库主键
     * @param formId 单据形态
     * @return {@link Map}<{@link Long}, {@link DynamicObject}>
     */
    public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId,
            DynamicObjectCollection dtCol, String warehouseKey, String formId) {
        Set<Long> whIds = new HashSet<>();
        for (DynamicObject dymCol : dtCol) {
            DynamicObject wh = dymCol.getDynamicObject(warehouseKey);
            if (wh == null) {
                continue;
            }
            Long whId = (Long) wh.getPkValue();
            whIds.add(whId);
            // Only disassembly, assembly and adjustment bills carry after-change rows. For other
            // bills, only the row's own warehouse is collected.
            if (!"im_disassemblebill".equals(formId)
                    && !"im_assembbill".equals(formId)
                    && !"im_adjustbill".equals(formId)) {
                continue;
            }
            // After-entry warehouses (warehouse1) join the same ID set. Their setups are therefore
            // returned along with the source warehouses. The scan is reached only when the row's
            // own warehouse is set.
            DynamicObjectCollection afterEntries = dymCol.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntries) {
                DynamicObject afterWarehouse = afterEntry.getDynamicObject("warehouse1");
                if (afterWarehouse == null) {
                    continue;
                }
                whIds.add((Long) afterWarehouse.getPkValue());
            }
        }

        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and(new QFilter("warehouse.id", "in", whIds));
        Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup",
                "operatoruser, materialgrpnumber, materialnumber, materialmasterid,warehouse",
                new QFilter[] {filter});
        // Same mapping as the three-argument version: one entry per warehouse that has a setup
        // under orgId.
        Map<Long, DynamicObject> map = new HashMap<>(setUps.size());
        for (DynamicObject setupDym : setUps.values()) {
            DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
            Long whId = (Long) warehouse.getPkValue();
            map.put(whId, setupDym);
        }
        return map;
    }

    /**
     * 统一获取组织集合下的组织仓库初始化数据包的查询过滤条件
     * 
     * @param orgWarehouseMap 组织、仓库集合
     * @return 过滤条件
     */

    private static QFilter getOrgWarehouseFilter(Map<Long, Set<Long>> orgWarehouseMap) {
        // Each map entry becomes (warehouse in its set AND org equal to its key), and the entries
        // are ORed. Example: {1:{10,11}, 2:{20}} gives (warehouse in 10,11 and org 1) or
        // (warehouse in 20 and org 2). An empty map yields null.
        QFilter orgWarehouseFilters = null;
        // 构建以组织、仓库为条件的查询过滤器
        for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef =
                    new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters = orgWarehouseFilters == null ? orgWarehousef
                    : orgWarehouseFilters.or(orgWarehousef);
        }
        return orgWarehouseFilters;
    }

    /**
     * 构建未初始化过滤条件
     *
     * @param orgWarehouseMap 组织与仓库列表映射
     * @param initStatus 初始化状态(A:未初始化)
     * @return {@link QFilter}
     */
    private static QFilter buildUnInitFilter(Map<Long, Set<Long>> orgWarehouseMap,
            String initStatus) {

        // A null filter is passed through as null rather than becoming an initstatus-only
        // condition that would match every organisation.
        QFilter orgWarehouseFilters = getOrgWarehouseFilter(orgWarehouseMap);

        return orgWarehouseFilters == null ? null
                : orgWarehouseFilters.and(new QFilter("initstatus", "=", initStatus));
    }

    /**
     * 判断仓库信息是否已设置
     *
     * @param warehouseID 仓库ID
     * @return 是，否
     */
    private static boolean isSet(Long warehouseID) {
        // Checks only the warehouse and its enable flag. The organisation is ignored, so a setup
        // under any organisation counts.
        QFilter qFilter1 = new QFilter("warehouse.id", "=", warehouseID);
        QFilter qFilter2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObject whSet = BusinessDataServiceHelper
                .loadSingleFromCache("im_warehousesetup", new QFilter[] {qFilter1,
                        qFilter2});
        if (CommonUtils.isNull(whSet)) {
            return false;
        }
        return true;
    }

    /**
     * 获取查询的仓库ID
     *
     * @param whsSetup 仓库初始化数据{@link DataSet}
     * @return 仓库ID
     */
    private static Long[] getWarehouseID(DataSet whsSetup) {
        // Callers get an empty array, never null, when nothing matches. The DataSet is closed
        // once it has been read.
        List<Long> warehouseIDs = new ArrayList<>(16);
        try (DataSet rows = whsSetup) {
            while (rows.hasNext()) {
                Row next = rows.next();
                Long whId = next.getLong("warehouse.id");
                // Zero is skipped along with null, so a setup row with an empty warehouse
                // reference contributes nothing.
                if (whId == null || whId == 0) {
                    continue;
                }
                warehouseIDs.add(whId);
            }
        }
        return warehouseIDs.toArray(new Long[0]);
    }

    /**
     * 获取所有已完成初始化的组织ID
     * 
     * @return 组织ID集合
     */
    public static Set<Long> getAllInitOrgId() {
        // Scans every organisation's setups with initstatus "B", regardless of enable. The set
        // removes organisations that own several finished warehouses.
        Set<Long> orgIds = new HashSet<>(16);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper
                .loadFromCache("im_warehousesetup", "org",
                        new QFilter("initstatus", "=", "B").toArray());
        if (objectDynamicObjectMap == null) {
            return orgIds;
        }
        for (DynamicObject item : objectDynamicObjectMap.values()) {
            DynamicObject org = item.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 构建仓库下的库位qFilter
     *
     * @param warehouse 仓库
     * @return {@link QFilter} 仓库下的库位qFilter
     */
    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        // A null warehouse gives a null filter, not a filter that matches nothing, so callers must
        // handle null.
        if (null == warehouse) {
            return null;
        }
        List<Long> locationIds = getLocationIds(warehouse.getPkValue());
        // The filter targets location records by their own id, using the warehouse's entry list. A
        // warehouse without entries yields an empty "in" list.
        return new QFilter("id", "in", locationIds);
    }

    /**
     * Reads the location column of each bd_warehouse entry row, one row per entry, under the alias
     * "location".
     */
    public static List<Long> getLocationIds(Object whId) {
        List<Long> locationIds = new ArrayList<>(2);
        QFilter qFilter = new QFilter("id", "=", whId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse", "entryentity.location location", qFilter.toArray(),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long locationId = row.getLong("location");
                locationIds.add(locationId);
            }
        }
        return locationIds;
    }


    /**
     * The reverse lookup: warehouses having an entry that points at the location. The set drops
     * repeats.
     */
    public static Set<Long> getWarehouseIds(Object locationId) {
        Set<Long> warehouseIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("entryentity.location", "=", locationId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse", "id", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                warehouseIds.add(id);
            }
        }
        return warehouseIds;
    }


    /**
     * Groups location IDs by warehouse in one query. The key is the raw id value from the row, and
     * warehouses with no rows are absent.
     */
    public static Map<Object, List<Long>> getWarehouseAndLocationIds(Set<Object> warehousePkvalues) {
        Map<Object, List<Long>> warehouseAndLocationIds = new HashMap<>(warehousePkvalues.size());

        QFilter qFilter = new QFilter("id", "in", warehousePkvalues);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse", "id,entryentity.location location", qFilter.toArray(),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The first row for a warehouse creates its list, and later rows append to it, so
                // location order follows the row order.
                List<Long> locationIds = warehouseAndLocationIds.computeIfAbsent(row.get("id"),
                        fun -> new ArrayList<>());
                Long locationId = row.getLong("location");
                locationIds.add(locationId);
            }
        }
        return warehouseAndLocationIds;
    }

    /**
     * 判断所选仓库和库位是否存在对应的关系
     * 
     * @param warehouseId 仓库id
     * @param locationId 库位id
     * @return 是否存在对应的关系
     */
    public static final boolean containLocationInWarehouse(Long warehouseId, Long locationId) {
        // Both conditions must hold on the same warehouse, so this is true only when that
        // warehouse has an entry for the location.
        QFilter qFilter = new QFilter("id", "=", warehouseId);
        qFilter.and("entryentity.location", "=", locationId);
        return QueryServiceHelper.exists("bd_warehouse", qFilter.toArray());
    }
}
