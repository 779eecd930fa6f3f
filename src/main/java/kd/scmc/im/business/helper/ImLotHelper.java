/*
 * Builds a lookup of lot tracking records keyed by org id, inventory info id and lot number. The
 * given material ids are inventory info ids. putMaterialInvInfoIds maps each one to its master id
 * by querying bd_materialinventoryinfo, because the lot records are filtered and read by master
 * material. The master id is then mapped back to the inventory info id to build each key.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImLotHelper {

    /**
     * 获取批号状态分录 key=组织id_物料库存信息id_批号
     *
     * @param orgIds
     *            组织id
     * @param materialIds
     *            物料库存信息id
     * @param lotNums
     *            批号
     */
    public static Map<String, DynamicObject> getLotIntrackMap(Collection<Object> orgIds,
        Collection<Object> materialIds, Collection<String> lotNums) {
        QFilter matFilter = new QFilter("id", "in", materialIds);
        Map<Long, Long> materialBase2InvMap = new HashMap<Long, Long>(16);
        // Filled as master id to inventory info id; if two inventory infos share one master, the
        // row read last wins.
        putMaterialInvInfoIds(matFilter, materialBase2InvMap);

        // A filter is added only for each non-empty argument; if all three are empty, the method
        // returns an empty map without querying.
        List<QFilter> filterList = new ArrayList<QFilter>(3);
        Map<String, DynamicObject> lotIntrackMap = new HashMap<String, DynamicObject>(16);

        if (orgIds != null && !orgIds.isEmpty()) {
            filterList.add(new QFilter("org", "in", orgIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            filterList.add(new QFilter("materialmaster", "in", materialBase2InvMap.keySet()));
        }
        if (lotNums != null && !lotNums.isEmpty()) {
            filterList.add(new QFilter("lotnumber", "in", lotNums));
        }
        if(filterList.isEmpty()) {
            return lotIntrackMap;
        }else {
            Map<Object, DynamicObject> lotIntracks =
                BusinessDataServiceHelper.loadFromCache("im_lotintrack", "org,materialmaster,lotnumber,producedate,expirydate",
                    filterList.toArray(new QFilter[filterList.size()]), "biztime desc, createtime desc");
            // Without material ids, the master-to-inventory map is filled afterwards from the
            // masters found in the loaded lot records.
            if (materialIds == null || materialIds.isEmpty()) {
                List<Object> masterIds = new ArrayList<Object>(lotIntracks.size());
                for (DynamicObject lotIntrack : lotIntracks.values()) {
                    masterIds.add(lotIntrack.getLong("materialmaster.id"));
                }
                putMaterialInvInfoIds(new QFilter("masterid", "in", masterIds), materialBase2InvMap);
            }
            for (DynamicObject lotIntrack : lotIntracks.values()) {
                Long materialInvId = materialBase2InvMap.get(lotIntrack.getLong("materialmaster.id"));
                // Example: org 100, inventory info 200 and lot "L1" give "100_200_L1"; a master
                // with no inventory info puts "null" in the middle part.
                String key = lotIntrack.getString("org_id") + "_" + materialInvId + "_" + lotIntrack.getString("lotnumber");
                // For duplicate keys, the first record met is kept and later ones are skipped.
                if(lotIntrackMap.containsKey(key)) {
                    continue;
                }
                lotIntrackMap.put(key, lotIntrack);
            }
        }
        return lotIntrackMap;
    }

    /** Puts master material id to inventory info id of the inventory infos the filter selects. */
    private static void putMaterialInvInfoIds(QFilter filter, Map<Long, Long> materialBase2InvMap) {
        // The DataSet is closed by try-with-resources after its rows are read into the map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ImLotHelper.class.getName(), "bd_materialinventoryinfo",
            "id,masterid", filter.toArray(), "")) {
            for (Row row : dataSet) {
                materialBase2InvMap.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
    }

}
