/*
 * Tells whether a parameter row, found by its number in a given parameter entity, is enabled.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统调用参数：供应链应用参数（sbs_scmcapplevelparam）、系统间调用配置（sbs_intersystemcallconf）
 */
public class SystemCallParamHelper {

	/**
	 * 参数表中编码为 number 的参数是否启用；没有该参数时不启用
	 */
	public static boolean isEnable(String paramEntity, String number) {
		// Only the enable column is queried, with the row matched on number.
		DynamicObject param = QueryServiceHelper.queryOne(paramEntity, "enable",
				new QFilter("number", "=", number).toArray());
		return param != null && param.getBoolean("enable");
	}
}
