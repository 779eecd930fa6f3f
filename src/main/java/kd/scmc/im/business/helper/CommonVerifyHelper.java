/*
 * Maps inventory bill entries to related entries of another bill using the business-flow tracker.
 * getSpecEntryList first checks that both id collections are non-empty. It then picks one of two
 * strategies, depending on whether an im_invdbparam record with key verifyLD exists. One strategy
 * walks link-down node trees; the other loads flat source-to-target row pairs and follows them
 * recursively through addTargetRowId. Both strategies return a map from source entry id to the
 * entry ids reached downstream in the target table. getUpEntryList goes the other way, collecting
 * source entry ids whose direct upstream rows belong to a given bill's main table.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

final class CommonVerifyHelper {

	/**
	 * 参数 ismscommon 是否为 true
	 */
	static boolean isMscommon(final Map<String, Object> param) {
		// A missing key means false; any other value is parsed from its string form, so only text
		// equal to "true", case ignored, gives true.
		final Object object = param.get("ismscommon");
		if (object != null) {
			return Boolean.parseBoolean(object.toString());
		}
		return false;
	}

	/**
	 * 参数 noupdjoinqty 是否为 true，即不反写关联数量
	 */
	static boolean isNotWriteBackJoinQty(final Map<String, Object> param) {
		// Parsed the same way as isMscommon: an absent key or any text other than "true" (case
		// ignored) yields false.
		final Object object = param.get("noupdjoinqty");
		if (object != null) {
			return Boolean.parseBoolean(object.toString());
		}
		return false;
	}

	/**
	 * 获取库存单据分录对应的下游指定分录Id
	 * 
	 * @param billType
	 *            --库存单据类型
	 * @param entityIds
	 *            --库存单据Id
	 * @param entryIds
	 *            --库存单据分录Id
	 * @param tgtEntity
	 *            --下游单据类型
	 * @param tgtEntryKey
	 *            --下游单据分录
	 * @return 上游分录对应的下游分录Id集合
	 */
	static Map<Long, List<Long>> getSpecEntryList(String billType, Set<Long> entityIds, List<Long> entryIds,
			String tgtEntity, String tgtEntryKey) {
		// Null or empty id collections skip the tracker lookups and give an immutable empty map,
		// so callers must not add to the result.
		if (entityIds != null && entryIds != null && !entryIds.isEmpty() && !entityIds.isEmpty()) {
			// 存在 verifyLD 参数时按下游节点树查找
			if (QueryServiceHelper.exists("im_invdbparam",
					new QFilter("key", "=", "verifyLD").toArray())) {
				// open span
				try (TraceSpan selfSpan = Tracer.create("ImVerify.getSpecEntryListByLoadLinkDownNodes",
						"getSpecEntryList")) {
					// Each branch wraps its strategy in its own trace span, and try-with-resources
					// closes the span whether the call returns or throws.
					return getSpecEntryListByLoadLinkDownNodes(billType, entityIds, entryIds, tgtEntity, tgtEntryKey);
				}
			} else {
				// open span
				try (TraceSpan selfSpan = Tracer.create("ImVerify.getSpecEntryListByLoadTargetRowIds",
						"getSpecEntryList")) {
					return getSpecEntryListByLoadTargetRowIds(billType, entityIds, entryIds, tgtEntity, tgtEntryKey);
				}
			}
		}
		return Collections.emptyMap();
	}

	private static Map<Long, List<Long>> getSpecEntryListByLoadLinkDownNodes(String billType, Set<Long> entityIds,
			List<Long> entryIds, String tgtEntity, String tgtEntryKey) {
		// Loads one down-link tree for each requested entry of the billentry table, using a fresh
		// option object with no settings.
		List<BFRowLinkDownNode> loadLinkDownRowIds = BFTrackerServiceHelper.loadLinkDownNodes(billType,
				"billentry", entityIds.toArray(new Long[entityIds.size()]),
				entryIds.toArray(new Long[entryIds.size()]), OperateOption.create());

		if (loadLinkDownRowIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Without metadata for the target entry table there is no table id to filter children
		// with, so no matches can be reported.
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tgtEntity, tgtEntryKey);
		if (tableDefine == null) {
			return Collections.emptyMap();
		}
		// 得到下游业务单据分录表ID
		Long upTableId = tableDefine.getTableId();

		// key-上游表体ID value-下游表体ID 集合
		Map<Long, List<Long>> arEntryIdMap = new HashMap<>(16);
		// Each root node stands for one source entry. findAllChildNodes gathers every descendant,
		// not just direct children, and only those in the target table are kept.
		for (BFRowLinkDownNode linkDwonNode : loadLinkDownRowIds) {
			List<Long> specChildEntryIds = new ArrayList<>(16); // 分录对应下游分录列表
			// 获取所有下游节点
			List<BFRowLinkDownNode> childNodes = linkDwonNode.findAllChildNodes();
			for (BFRowLinkDownNode childNode : childNodes) {
				BFRowId childRow = childNode.getRowId();
				// upTableId holds the target entry table id. Rows of other tables in the chain are
				// passed over, but their own descendants are already in childNodes.
				if (upTableId.equals(childRow.getTableId())) {
					specChildEntryIds.add(childRow.getEntryId());
				}
			}
			// Several root nodes can share an entry id, so their child lists are appended to the
			// existing list rather than replacing it, and ids may repeat.
			Long entryId = linkDwonNode.getRowId().getEntryId();
			List<Long> entryIdChilds = arEntryIdMap.get(entryId);
			if (entryIdChilds == null) {
				entryIdChilds = new ArrayList<>(16);
				arEntryIdMap.put(entryId, entryIdChilds);
			}
			entryIdChilds.addAll(specChildEntryIds);
		}
		return arEntryIdMap;
	}

	/**
	 * 按源单分录加载下游行并逐级追溯，筛出目标分录表的分录Id
	 * 
	 * @param billType
	 *            --库存单据类型
	 * @param entityIds
	 *            --库存单据Id
	 * @param entryIds
	 *            --库存单据分录Id
	 * @param tgtEntity
	 *            --下游单据类型
	 * @param tgtEntryKey
	 *            --下游单据分录
	 * @return 上游分录对应的下游分录Id集合
	 */
	private static Map<Long, List<Long>> getSpecEntryListByLoadTargetRowIds(String billType, Set<Long> entityIds,
			List<Long> entryIds, String tgtEntity, String tgtEntryKey) {
		Map<Long, List<Long>> arEntryIdMap = new HashMap<>();
		// Each BFRow pairs a source row (getSId) with a target row (getId). addTargetRowId relies
		// on this list also holding links that start from downstream rows.
		List<BFRow> loadTargetRowIds = BFTrackerServiceHelper.loadTargetRowIds(billType, "billentry",
				entityIds.toArray(new Long[entityIds.size()]), entryIds.toArray(new Long[entryIds.size()]),
				OperateOption.create());
		if (loadTargetRowIds != null && !loadTargetRowIds.isEmpty()) {
			// 扫描获得目标表的分录
			ConvertDataService reader2 = new ConvertDataService();
			// Target entry table id, used in the second pass to keep only rows of that table.
			TableDefine revcFmTableDefine = reader2.loadTableDefine(tgtEntity, tgtEntryKey);
			Long revcFmTableId = revcFmTableDefine.getTableId();
			// 扫描获得源单分录表
			ConvertDataService srReader = new ConvertDataService();
			// Source billentry table id. Only links leaving this table seed the chase, so hops
			// between downstream bills are not mistaken for source entries.
			TableDefine srTableDefine = srReader.loadTableDefine(billType, "billentry");
			Long srTableId = srTableDefine.getTableId();
			// key - 源单据的分录 Id ：value - 下游单据的行 (按照A->B->C一直追溯完的所有行)
			Map<Long, List<BFRowId>> targetRowMap = new HashMap<>();
			for (BFRow bfRow : loadTargetRowIds) {
				BFRowId sid = bfRow.getSId();
				Long sTableId = sid.getTableId();
				// 源单据的分录 Id
				Long sentryId = sid.getEntryId();
				// 下游单据的行
				BFRowId tagertId = bfRow.getId();
				// 下游单据的分录Id
				Long tagertEntryId = tagertId.getEntryId();
				if (sTableId != null && sTableId.equals(srTableId)) {
					List<BFRowId> list = targetRowMap.get(sentryId);
					if (list == null) {
						list = new ArrayList();
						targetRowMap.put(sentryId, list);
					}
					// The duplicate check compares entry ids only, so each row is added once per
					// source entry. Skipping known rows also stops the recursion from revisiting
					// them.
					boolean isContains = false;
					for (BFRowId bfRowId : list) {
						if (bfRowId.getEntryId().equals(tagertEntryId)) {
							isContains = true;
						}
					}
					if (!isContains) {
						list.add(tagertId);
						// Example: source entry 1 links to B row 10, and B row 10 links to C row
						// 20. Adding 10 triggers a scan that finds the link whose source entry is
						// 10 and adds 20, then scans for links from 20, giving the list [10, 20].
						addTargetRowId(loadTargetRowIds, tagertId, list);
					}
				}
			}
			// The second pass drops intermediate rows: only rows in the target table survive,
			// deduplicated per source entry. Source entries with no such row get no key at all.
			Iterator<Entry<Long, List<BFRowId>>> entrys = targetRowMap.entrySet().iterator();
			while (entrys.hasNext()) {
				Entry<Long, List<BFRowId>> arEntrys = entrys.next();
				Long sEntryId = arEntrys.getKey();
				List<BFRowId> tagerIdList = arEntrys.getValue();
				for (BFRowId tagerId : tagerIdList) {
					Long tableId = tagerId.getTableId();
					if (revcFmTableId.equals(tableId)) {
						List<Long> list = arEntryIdMap.get(sEntryId);
						if (list == null) {
							list = new ArrayList();
							arEntryIdMap.put(sEntryId, list);
						}
						Long tagerEntryId = tagerId.getEntryId();
						if (!list.contains(tagerEntryId)) {
							list.add(tagerEntryId);
						}
					}
				}
			}
		}
		return arEntryIdMap;
	}

	/**
	 * Depth-first helper: appends every row whose link source entry equals targetRowId's entry id,
	 * then recurses from that row. targetRowIdList is shared across all levels and doubles as the
	 * visited set, so the walk ends once every reachable entry id is present.
	 */
	private static void addTargetRowId(List<BFRow> loadTargetRowIds, BFRowId targetRowId,
			List<BFRowId> targetRowIdList) {
		for (BFRow bfRow : loadTargetRowIds) {
			BFRowId sid = bfRow.getSId();
			Long sentryId = sid.getEntryId();
			BFRowId tagertId = bfRow.getId();
			Long tagertEntryId = tagertId.getEntryId();
			if (sentryId != null && sentryId.equals(targetRowId.getEntryId())) {
				boolean isContains = false;
				for (BFRowId bfRowId : targetRowIdList) {
					if (bfRowId.getEntryId().equals(tagertEntryId)) {
						isContains = true;
					}
				}
				if (!isContains) {
					targetRowIdList.add(tagertId);
					addTargetRowId(loadTargetRowIds, tagertId, targetRowIdList);
				}
			}
		}
	}

	/**
	 * 取上游节点来自目标单据的分录Id集合
	 */
	public static Set<Long> getUpEntryList(String sourceBillEntity, String targeBillEntity, Collection<Long> entityIds) {
		Set<Long> badDealEntryId = new HashSet<>(16);
		// 取目标单据的表Id
		ConvertDataService reader2 = new ConvertDataService();
		// The entity key is passed as both entity and table key, resolving the bill's header
		// table; its id is compared with each upstream row's main table id below.
		TableDefine tableDifine = reader2.loadTableDefine(targeBillEntity, targeBillEntity);
		if (tableDifine == null) {
			return badDealEntryId;
		}
		Long badDealTableId = tableDifine.getTableId();
		Long[] entityNumberIds = entityIds.toArray(new Long[entityIds.size()]);
		// Loads up-link nodes for whole bills rather than specific entries; each node's row id is
		// an entry of the source bill.
		List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(sourceBillEntity, entityNumberIds, null);
		if (upNodes == null || upNodes.isEmpty()) {
			return badDealEntryId;
		}
		for (BFRowLinkUpNode node : upNodes) {
			BFRowId srcRowId = node.getRowId();
			Long entryId = srcRowId.getEntryId();
			// getSNodes holds the direct upstream nodes only. One of them belonging to the target
			// bill is enough to record the entry, and the set absorbs repeats.
			Collection<BFRowLinkUpNode> values = node.getSNodes().values();
			for (BFRowLinkUpNode upNode : values) {
				BFRowId rowId = upNode.getRowId();
				if (badDealTableId.equals(rowId.getMainTableId())) {
					badDealEntryId.add(entryId);
				}
			}
		}
		return badDealEntryId;
	}

}
