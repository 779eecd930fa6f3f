/*
 * Reads an internal supply relation's entry rows into two maps keyed by supply org, in entry
 * order, and turns the org ids into an IN filter for querying supplies.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 内部供应关系：需求组织可由哪些供应组织供货，各供应组织的供货顺序及安全库存是否可供
 */
public class SupplyRelation {
	// 供应组织 -> 供货顺序
	private Map<Long, Integer> supplyOrg2OrderMap = new LinkedHashMap<>();
	// 供应组织 -> 安全库存是否可供
	private Map<Long, Boolean> supplyOrg2ProviderMap = new LinkedHashMap<>();

	public SupplyRelation(DynamicObject supplyRelation) {
		for (DynamicObject entry : supplyRelation.getDynamicObjectCollection("entryentity")) {
			long supplyOrgId = entry.getLong("supplyorg");
			// A repeated supply org overwrites the earlier priority and flag but keeps its first
			// position in the LinkedHashMap.
			supplyOrg2OrderMap.put(supplyOrgId, entry.getInt("priority"));
			supplyOrg2ProviderMap.put(supplyOrgId, entry.getBoolean("safeinvsupply"));
		}
	}

	public Map<Long, Integer> getSupplyOrg2OrderMap() {
		return supplyOrg2OrderMap;
	}

	public Map<Long, Boolean> getSupplyOrg2ProviderMap() {
		return supplyOrg2ProviderMap;
	}

	/**
	 * 供应组织在供应关系中的过滤条件；关系中没有供应组织时为null
	 */
	public QFilter getRelationFilter(String supplyOrgField) {
		// Returning null rather than an empty IN filter lets callers tell that no org may supply.
		if (supplyOrg2OrderMap.isEmpty()) {
			return null;
		}
		return new QFilter(supplyOrgField, "in", supplyOrg2OrderMap.keySet());
	}
}
