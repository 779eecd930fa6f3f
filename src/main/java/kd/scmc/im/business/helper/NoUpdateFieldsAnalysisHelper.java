/*
 * Builds and parses the comma-separated list of entry fields that must not update inventory.
 * setNoUpdateFields writes that list for each row from the row material's settings, and
 * getNoUpdateFieldsList turns such a string back into field names.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 不更新库存字段（noupdateinvfields，逗号分隔的分录字段）的解析
 */
public class NoUpdateFieldsAnalysisHelper {

	/**
	 * 解析不更新库存字段，空值返回空列表
	 */
	public static List<String> getNoUpdateFieldsList(String noUpdateFields) {
		if (noUpdateFields == null || noUpdateFields.trim().isEmpty()) {
			return Collections.emptyList();
		}
		List<String> fields = new ArrayList<>(8);
		// Each part is trimmed and blank parts are dropped, so " lotnumber, ,unit2nd " yields
		// [lotnumber, unit2nd].
		for (String field : noUpdateFields.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		return fields;
	}

	/**
	 * 按分录行物料的库存管理设置，写入该行不更新库存的字段：未启用批号管理的批号，未启用保质期管理的生产日期与到期日期，
	 * 没有辅助单位的辅助单位与辅助数量
	 */
	public static void setNoUpdateFields(IDataModel model, String entry, String materialField, String noUpdateField) {
		int rowCount = model.getEntryRowCount(entry);
		for (int row = 0; row < rowCount; row++) {
			DynamicObject material = (DynamicObject) model.getValue(materialField, row);
			// A row without a material keeps its current value untouched.
			if (material == null) {
				continue;
			}
			List<String> fields = new ArrayList<>(8);
			if (!material.getBoolean("enablelot")) {
				fields.add("lotnumber");
			}
			if (!material.getBoolean("enableshelflifemgr")) {
				fields.add("producedate");
				fields.add("expirydate");
			}
			// The auxiliary unit is read from the master, so a missing masterid also counts as
			// having no auxiliary unit.
			DynamicObject master = material.getDynamicObject("masterid");
			if (master == null || master.getDynamicObject("auxptyunit") == null) {
				fields.add("unit2nd");
				fields.add("qtyunit2nd");
			}
			// A material with lots, shelf life and an auxiliary unit produces an empty string,
			// which clears the row's value.
			model.setValue(noUpdateField, String.join(",", fields), row);
		}
	}
}
