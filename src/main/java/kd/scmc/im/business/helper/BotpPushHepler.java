/*
 * Reads business-flow link data between bill entries and turns it into sets or maps of entry ids,
 * and loads the target bills of a conversion result. The tracking methods get link nodes or BFRow
 * lists from BFTrackerServiceHelper or BusinessFlowDataService. Most of them turn the wanted
 * target entity and entry into a table id with ConvertDataService.loadTableDefine and keep only
 * rows in that table; getAllTrackDowBillInfo and getTrackDownEntryIdsMap do not filter by table
 * id. Every method is static, builds its own services and shares no state.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BotpPushHepler {

    /**
     * Returns null when the conversion failed. Otherwise it loads the target bill objects with the
     * target entity's metadata and a reference provider whose fillReferenceData does nothing, so
     * referenced base data is not filled in.
     */
    public static List<DynamicObject> getTargetObject(ConvertOperationResult result) {

        if (!result.isSuccess()) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] paramArrayOfObject, IDataEntityType paramDataEntityType) {

            }
        }, mainType);
        return targetOrder;
    }

    /**
     * Same as getTargetObject, except that the provider passes each batch of referenced objects to
     * BusinessDataServiceHelper.loadRefence, so referenced data is loaded along with the target
     * bills.
     */
    public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result) {

        if (!result.isSuccess()) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] paramArrayOfObject, IDataEntityType paramDataEntityType) {
                BusinessDataServiceHelper.loadRefence(paramArrayOfObject, paramDataEntityType);
            }
        }, mainType);
        return targetOrder;
    }

    /**
     * 根据源单获取所有下游单据分录Id信息
     * 
     * @param srcBillEntity
     *            源单主实体
     * @param srcEntryEntity
     *            源单分录实体
     * @param srcEntryIds
     *            源单分录Id常用
     * @return
     */
    public static Set<Long> getAllTrackDowBillInfo(String srcBillEntity, String srcEntryEntity, Collection<Long> srcEntryIds) {

        // Collects the target entry id of every node that findAllChildNodes returns under each
        // loaded link-down node, from whatever target tables they belong to. The set drops ids
        // reached on more than one path.
        Set<Long> targetEntryId = new HashSet<>(srcEntryIds.size());
        List<BFRowLinkDownNode> loadLinkDownNodes =
            BFTrackerServiceHelper.loadLinkDownNodes(srcBillEntity, srcEntryEntity, srcEntryIds.toArray(new Long[0]));
        for (BFRowLinkDownNode downNode : loadLinkDownNodes) {
            List<BFRowLinkDownNode> findAllChildNodes = downNode.findAllChildNodes();
            for (BFRowLinkDownNode childNode : findAllChildNodes) {
                targetEntryId.add(childNode.getRowId().getEntryId());
            }
        }
        return targetEntryId;
    }

    /**
     * 根据源单获取下游单据分录Id信息
     *
     * @param srcBillEntity
     *            源单主实体
     * @param srcEntryEntity
     *            源单分录实体
     * @param srcEntryIds
     *            源单分录Id
     * @param tgtBillEntity
     *            下游单主实体 常用
     * @param tgtEntryEntity
     *            下游单分录实体 常用
     * @return
     */
    public static Set<Long> getTrackDownBillInfo(String srcBillEntity, String srcEntryEntity, Collection<Long> srcEntryIds,
        String tgtBillEntity, String tgtEntryEntity) {

        // Unlike getAllTrackDowBillInfo, this reads only the nodes in each loaded node's getTNodes
        // map, and keeps each one only if it lies in the table of tgtBillEntity/tgtEntryEntity.
        List<BFRowLinkDownNode> dowNodes = BFTrackerServiceHelper.loadLinkDownNodes(srcBillEntity, srcEntryEntity,
            srcEntryIds.toArray(new Long[srcEntryIds.size()]));
        // When the source entries have no links, an empty set is returned before any table
        // definition is loaded.
        if (dowNodes == null || dowNodes.isEmpty()) {
            return new HashSet<Long>(0);
        }
        Set<Long> badDealEntryId = new HashSet<>(dowNodes.size());
        TableDefine tableDifine = new ConvertDataService().loadTableDefine(tgtBillEntity, tgtEntryEntity);
        // With no table definition for the target entity and entry, no row can match, so the empty
        // set is returned.
        if (tableDifine == null) {
            return badDealEntryId;
        }
        Long badDealTableId = tableDifine.getTableId();
        for (BFRowLinkDownNode node : dowNodes) {
            Collection<BFRowLinkDownNode> values = node.getTNodes().values();
            for (BFRowLinkDownNode upNode : values) {
                BFRowId rowId = upNode.getRowId();
                // The table id identifies the entity and entry a row belongs to, so rows of other
                // target bills linked from the same source are skipped.
                if (!badDealTableId.equals(rowId.getTableId())) {
                    continue;
                }
                badDealEntryId.add(rowId.getEntryId());
            }
        }
        return badDealEntryId;
    }

    /**
     * 根据源单获取上游单据分录Id信息
     * 
     * @param srcBillEntity
     *            源单主实体
     * @param srcEntryEntity
     *            源单分录实体
     * @param srcEntryIds
     *            源单分录Id
     * @param tgtBillEntity
     *            上游单主实体 常用
     * @param tgtEntryEntity
     *            上游单分录实体 常用
     * @return
     */
    public static Set<Long> getTrackUpBillInfo(String srcBillEntity, String srcEntryEntity, Collection<Long> srcEntryIds,
        String tgtBillEntity, String tgtEntryEntity) {

        // Upstream counterpart of getTrackDownBillInfo. The table definition is loaded first, then
        // the link-up nodes, and the nodes in each getSNodes map are filtered by the table id of
        // tgtBillEntity/tgtEntryEntity.
        Set<Long> badDealEntryId = new HashSet<>(16);
        TableDefine tableDifine = new ConvertDataService().loadTableDefine(tgtBillEntity, tgtEntryEntity);
        if (tableDifine == null) {
            return badDealEntryId;
        }
        Long badDealTableId = tableDifine.getTableId();
        List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(srcBillEntity, srcEntryEntity,
            srcEntryIds.toArray(new Long[srcEntryIds.size()]));
        if (upNodes == null || upNodes.isEmpty()) {
            return new HashSet<Long>(0);
        }
        for (BFRowLinkUpNode node : upNodes) {
            Collection<BFRowLinkUpNode> values = node.getSNodes().values();
            for (BFRowLinkUpNode upNode : values) {
                BFRowId rowId = upNode.getRowId();
                if (!badDealTableId.equals(rowId.getTableId())) {
                    continue;
                }
                badDealEntryId.add(rowId.getEntryId());
            }
        }
        return badDealEntryId;
    }

    /**
     * 获取下游分录Id与源单分录Id的对应关系
     * 
     * @param srcBillEntity
     *            源单主实体
     * @param srcEntryEntity
     *            源单分录实体
     * @param srcEntryIds
     *            源单分录Id
     * @param tgtBillEntity
     *            下游单主实体 常用
     * @param tgtEntryEntity
     *            下游单分录实体 常用
     * @return
     */
    @Deprecated
    public static Map<Long, Long> getTrackDownBillMap(String srcBillEntity, String srcEntryEntity, Collection<Long> srcEntryIds,
        String tgtBillEntity, String tgtEntryEntity) {

        // Null or empty source entry ids return an empty map without querying. This overload
        // passes only entry ids to loadTargetRowIds; the other also passes source bill ids and a
        // new OperateOption.
        if (srcEntryIds == null || srcEntryIds.isEmpty()) {
            return new HashMap<>(0);
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        List<BFRow> dowNodes =
            service.loadTargetRowIds(srcBillEntity, srcEntryEntity, srcEntryIds.toArray(new Long[srcEntryIds.size()]));
        return getDownBillMap(srcEntryIds, tgtBillEntity, tgtEntryEntity, dowNodes);
    }

    /**
     * 获取下游分录Id与源单分录Id的对应关系
     * 
     * @param srcBillEntity
     *            源单主实体
     * @param srcEntryEntity
     *            源单分录实体
     * @param srcEntryIds
     *            源单分录Id
     * @param tgtBillEntity
     *            下游单主实体 常用
     * @param tgtEntryEntity
     *            下游单分录实体 常用
     * @return
     */
    public static Map<Long, Long> getTrackDownBillMap(String srcBillEntity, String srcEntryEntity, Collection<Long> srcIds,
        Collection<Long> srcEntryIds, String tgtBillEntity, String tgtEntryEntity) {

        // Same empty check as the deprecated overload. Here srcIds are the source bill ids, passed
        // to loadTargetRowIds along with the entry ids.
        if (srcEntryIds == null || srcEntryIds.isEmpty()) {
            return new HashMap<>(0);
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        List<BFRow> dowNodes = service.loadTargetRowIds(srcBillEntity, srcEntryEntity, srcIds.toArray(new Long[srcIds.size()]),
            srcEntryIds.toArray(new Long[srcEntryIds.size()]), OperateOption.create());
        return getDownBillMap(srcEntryIds, tgtBillEntity, tgtEntryEntity, dowNodes);
    }

    /**
     * Maps target entry id to source entry id from the BFRow list. It keeps only rows whose source
     * entry is in srcEntryIds and whose target row is in the table of
     * tgtBillEntity/tgtEntryEntity.
     */
    private static Map<Long, Long> getDownBillMap(Collection<Long> srcEntryIds, String tgtBillEntity, String tgtEntryEntity,
        List<BFRow> dowNodes) {

        if (dowNodes == null || dowNodes.isEmpty()) {
            return new HashMap<>(0);
        }
        // <下游分录Id, 源分录Id>
        Map<Long, Long> badDealEntryIdMap = new HashMap<>(dowNodes.size());
        TableDefine tableDifine = new ConvertDataService().loadTableDefine(tgtBillEntity, tgtEntryEntity);
        if (tableDifine == null) {
            return badDealEntryIdMap;
        }
        Long badDealTableId = tableDifine.getTableId();
        for (BFRow node : dowNodes) {
            if (!srcEntryIds.contains(node.getSId().getEntryId())) {
                continue;
            }
            BFRowId rowId = node.getId();
            if (!badDealTableId.equals(rowId.getTableId())) {
                continue;
            }
            // If a target entry is linked from several source entries, it keeps only the last
            // source put here.
            badDealEntryIdMap.put(rowId.getEntryId(), node.getSId().getEntryId());
        }
        // This second pass redirects chained links. When a value is itself a key, its source entry
        // is also a target entry in the same table, so the entry takes that key's source instead.
        // Example: rows A to B and B to C, with A and B requested, give {B=A, C=B}; C's value B is
        // a key that maps to A, so C becomes A. Each entry gets one such lookup.
        for (Map.Entry<Long, Long> entry : badDealEntryIdMap.entrySet()) {
            Long value = entry.getValue();
            Long srcId = badDealEntryIdMap.get(value);
            if (srcId != null) {
                // A put on an existing key replaces its value without changing the map's
                // structure, so the entrySet iteration is not disturbed.
                badDealEntryIdMap.put(entry.getKey(), srcId);
            }
        }
        return badDealEntryIdMap;
    }

    /**
     * 获取源单分录和目标单分录的对应关系map
     * 
     * @param srcBillEntity
     * @param srcEntryEntity
     * @param srcBillIds
     * @param srcEntryIds
     * @param tgtBillEntity
     * @param tgtEntryEntity
     * @return
     */
    public static Map<Long, List<Long>> getTrackDownEntryIdsMap(String srcBillEntity, String srcEntryEntity,
        Set<Long> srcBillIds, Collection<Long> srcEntryIds, String tgtBillEntity, String tgtEntryEntity) {

        // Returns source entry id to a list of target entry ids. Null or empty bill ids or entry
        // ids, no linked rows, or no table definition for the target each give an empty map.
        Map<Long, List<Long>> srcEntryIdTarEntryIdsMap = new HashMap<>(16);
        if (srcEntryIds == null || srcEntryIds.isEmpty() || srcBillIds == null || srcBillIds.isEmpty()) {
            return srcEntryIdTarEntryIdsMap;
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        List<BFRow> dowNodes = service.loadTargetRowIds(srcBillEntity, srcEntryEntity, srcBillIds.toArray(new Long[0]),
            srcEntryIds.toArray(new Long[0]), OperateOption.create());
        if (dowNodes == null || dowNodes.isEmpty()) {
            return srcEntryIdTarEntryIdsMap;
        }
        TableDefine tableDifine = new ConvertDataService().loadTableDefine(tgtBillEntity, tgtEntryEntity);
        if (tableDifine == null) {
            return srcEntryIdTarEntryIdsMap;
        }
        // Copying into a HashSet keeps the membership checks below constant-time, whatever
        // Collection type is passed in.
        Set<Long> srcIdsSet = new HashSet<Long>(srcEntryIds);
        // 首先把下游分录和源分录的关系处理出来
        for (BFRow node : dowNodes) {
            // First pass: a row whose source entry is one of the requested ids adds its target
            // entry to that source's list, and the list is created on first use.
            BFRowId id = node.getId();
            BFRowId sId = node.getSId();
            Long entryId = sId.getEntryId();
            Long tarEntryId = id.getEntryId();
            if (srcIdsSet.contains(entryId)) {
                List<Long> tarEntryIds = srcEntryIdTarEntryIdsMap.computeIfAbsent(entryId, k -> new ArrayList<>(8));
                tarEntryIds.add(tarEntryId);
            }
        }
        // 反向查找，此处用于处理多次分批 无法找到直接源单分录的目标单分录Id对应关系
        for (BFRow node : dowNodes) {
            BFRowId id = node.getId();
            BFRowId sId = node.getSId();
            Long entryId = sId.getEntryId();
            // The second pass handles targets made from an intermediate entry, such as one split
            // over several batches. A row whose source is not a requested id is added to each
            // requested source whose list already holds that source. Example: rows 1 to 10 and 10
            // to 20 give {1=[10]} after the first pass; the row from 10 finds 10 in the list of 1,
            // giving {1=[10, 20]}.
            if (!srcEntryIdTarEntryIdsMap.containsKey(entryId)) {
                for (Map.Entry<Long, List<Long>> entry : srcEntryIdTarEntryIdsMap.entrySet()) {
                    List<Long> value = entry.getValue();
                    if (value != null && value.contains(entryId)) {
                        List<Long> list = srcEntryIdTarEntryIdsMap.get(entry.getKey());
                        // Only the list changes, not the map, so adding while iterating the entry
                        // set is allowed.
                        list.add(id.getEntryId());
                    }
                }
            }
        }
        return srcEntryIdTarEntryIdsMap;
    }
}
