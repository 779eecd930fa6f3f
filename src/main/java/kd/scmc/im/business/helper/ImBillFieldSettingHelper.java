/*
 * Queries the field settings of one bill and groups each row's entry-prefixed values under that
 * row's field name.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据字段控制设置（im_billfieldsetting）：每张单据一行，分录 entry 每行一个字段的设置
 */
public class ImBillFieldSettingHelper {

	private static final String ENTRY_PREFIX = "entry.";

	/**
	 * 单据的字段设置
	 *
	 * @param selector 查询的字段，分录字段带 entry. 前缀
	 * @return 字段 - 该字段的设置（分录字段名不带前缀）
	 */
	public static Map<String, Map<String, Object>> getSetting(String billEntity, String selector) {
		Map<String, Map<String, Object>> settings = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("im_billfieldsetting", selector,
				new QFilter("bill", "=", billEntity).toArray())) {
			// The selector must include entry.field, since it is read here as the key.
			String field = row.getString("entry.field");
			// Rows with no field are skipped; a later row with the same field replaces an earlier
			// one.
			if (field == null) {
				continue;
			}
			Map<String, Object> setting = new HashMap<>(8);
			for (String col : selector.split(",")) {
				col = col.trim();
				// Only entry-prefixed columns become settings, with the prefix stripped, e.g.
				// entry.mustinput becomes mustinput; header columns and entry.field itself are
				// left out.
				if (col.startsWith(ENTRY_PREFIX) && !"entry.field".equals(col)) {
					setting.put(col.substring(ENTRY_PREFIX.length()), row.get(col));
				}
			}
			settings.put(field, setting);
		}
		return settings;
	}
}
