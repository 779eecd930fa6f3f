/*
 * Builds index-aligned demand and supply match-field lists and a demand-to-supply map from a
 * field-mapping record. It also collects per-field demand values that callers use to filter
 * supply.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 供需匹配维度：供需模型字段映射（sbs_billfieldmapping）中成对的需求单字段与供应单字段，按映射行顺序
 */
public class MatchDimension {
	/**
	 * The two lists share indexes: position i in each comes from the same mapping row.
	 */
	private List<String> demandMatchFields = new ArrayList<>();
	private List<String> supplyMatchFields = new ArrayList<>();
	private Map<String, String> demand2SupplyMatchFieldMap = new HashMap<>();

	public MatchDimension(DynamicObject mappingDimen) {
		// 目标对象为需求单时，目标字段为需求字段、来源字段为供应字段；否则相反
		String demandField = "sourcebillcol";
		String supplyField = "targetobjcol";
		if ("balanceinv_demandbill".equals(mappingDimen.getDynamicObject("targetobj").getString("number"))) {
			demandField = "targetobjcol";
			supplyField = "sourcebillcol";
		}
		for (DynamicObject colMap : mappingDimen.getDynamicObjectCollection("colsmap")) {
			demandMatchFields.add(colMap.getString(demandField));
			supplyMatchFields.add(colMap.getString(supplyField));
			// A demand field mapped twice appears twice in both lists, but the map keeps only the
			// last supply field.
			demand2SupplyMatchFieldMap.put(colMap.getString(demandField), colMap.getString(supplyField));
		}
	}

	public List<String> getDemandMatchFields() {
		return demandMatchFields;
	}

	public List<String> getSupplyMatchFields() {
		return supplyMatchFields;
	}

	public Map<String, String> getDemand2SupplyMatchFieldMap() {
		return demand2SupplyMatchFieldMap;
	}

	/**
	 * 需求单据中各匹配字段的取值集合，用于过滤供应
	 */
	public Map<String, Set<Object>> getSourceValueMap(DynamicObjectCollection demandBillCol) {
		Map<String, Set<Object>> sourceValueMap = new HashMap<>();
		// Each demand field gets its own set of distinct values across all bills, null included,
		// and an empty bill collection yields empty sets.
		for (String field : demandMatchFields) {
			Set<Object> values = new HashSet<>();
			for (DynamicObject demandBill : demandBillCol) {
				values.add(demandBill.get(field));
			}
			sourceValueMap.put(field, values);
		}
		return sourceValueMap;
	}
}
