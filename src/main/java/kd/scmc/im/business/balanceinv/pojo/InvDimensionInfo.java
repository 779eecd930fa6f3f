/*
 * Reads the dimension rows' association objects into a set, then walks the fixed DIMENSION_FIELDS
 * table in order. This builds three index-aligned field lists for safe stock, demand and supply,
 * which callers can compare position by position.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存水位维度（msplan_plan_dimension）：维度关联对象及其在安全库存、需求、供应上的对应字段。
 * 物料分类维度的安全库存按分类展开到物料，所以与物料一样按物料匹配。
 */
public class InvDimensionInfo {
	// 关联对象 -> {安全库存字段, 需求字段, 供应字段}
	private static final String[][] DIMENSION_FIELDS = {
			{"bos_org", "bos_org", "entryentity.demandorg", "entryentity.supplyorgunit"},
			{"bd_material", "bd_material", "entryentity.material", "entryentity.material"},
			{"bd_materialgroup", "bd_material", "entryentity.material", "entryentity.material"},
			{"bd_warehouse", "bd_warehouse", "entryentity.warehouse", "entryentity.stock"}};

	private Set<String> dimensions = new LinkedHashSet<>();
	private List<String> invLevelFields = new ArrayList<>();
	private List<String> demandFields = new ArrayList<>();
	private List<String> supplyFields = new ArrayList<>();

	public InvDimensionInfo(DynamicObject dimension) {
		for (DynamicObject entry : dimension.getDynamicObjectCollection("entryentity")) {
			Object object = entry.get("associationobject");
			// Stores the object's primary key as text, or the raw value when it is not a record.
			dimensions.add(String.valueOf(object instanceof DynamicObject ? ((DynamicObject) object).getPkValue() : object));
		}
		for (String[] fields : DIMENSION_FIELDS) {
			// The lists follow table order, not entry order, and skip a repeated safe-stock field,
			// so material plus material group adds only one material column. For example,
			// {bd_materialgroup, bos_org} gives [bos_org, bd_material].
			if (dimensions.contains(fields[0]) && !invLevelFields.contains(fields[1])) {
				invLevelFields.add(fields[1]);
				demandFields.add(fields[2]);
				supplyFields.add(fields[3]);
			}
		}
	}

	public Set<String> getDimensions() {
		return dimensions;
	}

	public List<String> getInvLevelFields() {
		return invLevelFields;
	}

	public List<String> getDemandFields() {
		return demandFields;
	}

	public List<String> getSupplyFields() {
		return supplyFields;
	}

	public boolean containsMaterial() {
		// Only bd_material counts; a material-group dimension on its own returns false.
		return dimensions.contains("bd_material");
	}
}
