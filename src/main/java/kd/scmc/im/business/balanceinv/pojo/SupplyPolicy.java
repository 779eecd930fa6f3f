/*
 * Builds an inventory supply policy from a strategy data object's four entry collections, then
 * uses it for two things: query filters on on-hand and expected supply, and priorities for ranking
 * supply rows. The constructor fills all five maps once, and the filter methods and priority
 * getters only read them. Warehouse rows can add organizations that have no org row, so
 * storageOrgSetMap may hold more organizations than storageOrderMap. Priority lookups return -1
 * for anything that is not configured.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 库存供应策略：可供货的库存组织（顺序）及其仓库（优先级），可供的库存类型、库存状态（优先级）
 */
public class SupplyPolicy {
	// 库存组织 -> 顺序
	private Map<Long, Integer> storageOrderMap = new LinkedHashMap<>();
	// 库存组织 -> 可供仓库，空集合表示不限仓库
	private Map<Long, Set<Long>> storageOrgSetMap = new LinkedHashMap<>();
	// 库存组织$仓库 -> 优先级
	private Map<String, Integer> warehousePriorityMap = new HashMap<>();
	/**
	 * Inventory type id -> priority; the key set also serves as the inventory type IN filter.
	 */
	private Map<Long, Integer> invTypePriorityMap = new HashMap<>();
	private Map<Long, Integer> invStatusPriorityMap = new HashMap<>();

	public SupplyPolicy(DynamicObject invStrategy) {
		// Every org starts with an empty warehouse set, which means no warehouse restriction until
		// a warehouse row adds to it.
		for (DynamicObject entry : invStrategy.getDynamicObjectCollection("orgentry")) {
			storageOrderMap.put(entry.getLong("stockorg"), entry.getInt("priority"));
			storageOrgSetMap.put(entry.getLong("stockorg"), new HashSet<>());
		}
		for (DynamicObject entry : invStrategy.getDynamicObjectCollection("warehouseentry")) {
			// computeIfAbsent covers warehouse rows whose org has no org row; such orgs appear in
			// filters but not in storageOrderMap. The priority key joins org and warehouse ids
			// with $, e.g. 100$200, the same form getWarehousePriority builds.
			storageOrgSetMap.computeIfAbsent(entry.getLong("stockorg"), k -> new HashSet<>()).add(entry.getLong("warehouse"));
			warehousePriorityMap.put(entry.getLong("stockorg") + "$" + entry.getLong("warehouse"), entry.getInt("priority"));
		}
		for (DynamicObject entry : invStrategy.getDynamicObjectCollection("invtypeentry")) {
			invTypePriorityMap.put(entry.getLong("invtype"), entry.getInt("priority"));
		}
		for (DynamicObject entry : invStrategy.getDynamicObjectCollection("invstatusentry")) {
			invStatusPriorityMap.put(entry.getLong("invstatus"), entry.getInt("priority"));
		}
	}

	/**
	 * 即时库存的策略过滤：库存组织（及其仓库）、库存类型、库存状态，未映射的字段不过滤
	 */
	public List<QFilter> getPolicyFilterList(String storageOrgField, String warehouseField, String locationField,
			String storeTypeField, String storeStateField, String entityNumber) {
		List<QFilter> filterList = new ArrayList<>();
		QFilter orgFilter = null;
		for (Map.Entry<Long, Set<Long>> orgEntry : storageOrgSetMap.entrySet()) {
			// With no org field mapped, no org or warehouse condition is built at all.
			if (StringUtils.isEmpty(storageOrgField)) {
				break;
			}
			QFilter filter = new QFilter(storageOrgField, "=", orgEntry.getKey());
			// An org becomes org = id AND warehouse IN set, or just org = id when its set is empty
			// or no warehouse field is mapped.
			if (!orgEntry.getValue().isEmpty() && !StringUtils.isEmpty(warehouseField)) {
				filter.and(warehouseField, "in", orgEntry.getValue());
			}
			// Orgs are ORed, so a row passes if it fits any one, e.g. org 1 with warehouses 5 and
			// 6 plus org 2 with none gives (org=1 and wh in 5,6) or org=2.
			orgFilter = orgFilter == null ? filter : orgFilter.or(filter);
		}
		if (orgFilter != null) {
			filterList.add(orgFilter);
		}
		// An empty type map adds no condition, so every inventory type passes; the same holds for
		// statuses below.
		if (!invTypePriorityMap.isEmpty() && !StringUtils.isEmpty(storeTypeField)) {
			filterList.add(new QFilter(storeTypeField, "in", invTypePriorityMap.keySet()));
		}
		if (!invStatusPriorityMap.isEmpty() && !StringUtils.isEmpty(storeStateField)) {
			filterList.add(new QFilter(storeStateField, "in", invStatusPriorityMap.keySet()));
		}
		return filterList;
	}

	/**
	 * 预计供应的库存组织过滤；库存组织字段未映射时按平衡利库供应单字段过滤，没有库存组织时为null
	 */
	public QFilter getPrePolicyFilterList(String storageOrgField) {
		if (storageOrderMap.isEmpty()) {
			return null;
		}
		// When the source's org field is unmapped, filter on the supply bill's entry-level stock
		// org instead.
		String field = StringUtils.isEmpty(storageOrgField) ? "entryentity.stockorg" : storageOrgField;
		return new QFilter(field, "in", storageOrderMap.keySet());
	}

	public Map<Long, Integer> getStorageOrderMap() {
		return storageOrderMap;
	}

	public Map<Long, Set<Long>> getStorageOrgSetMap() {
		return storageOrgSetMap;
	}

	/**
	 * 仓库优先级，未设置时为-1
	 */
	public int getWarehousePriority(Object storageOrgId, Object warehouseId) {
		// The key uses the arguments' string forms, so the ids must print exactly like the stored
		// long values.
		Integer priority = warehousePriorityMap.get(storageOrgId + "$" + warehouseId);
		return priority == null ? -1 : priority;
	}

	public int getInvTypePriority(Object invTypeId) {
		// The lookup compares against Long keys, so an id passed as Integer or String finds
		// nothing and yields -1.
		Integer priority = invTypePriorityMap.get(invTypeId);
		return priority == null ? -1 : priority;
	}

	public int getInvStatusPriority(Object invStatusId) {
		Integer priority = invStatusPriorityMap.get(invStatusId);
		return priority == null ? -1 : priority;
	}
}
