/*
 * Reads inventory switches stored as key-value rows in T_IM_INVDBPARAM on the scm route.
 */
package kd.scmc.im.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 库存数据库参数（T_IM_INVDBPARAM）
 */
public class InvDbParamHelper {

	/**
	 * 参数是否开启：存在该参数行且值为"1"或"true"
	 */
	public static boolean getInvDbParam(String key) {
		String sql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = ?";
		// try-with-resources closes the DataSet even on the early return. With several rows for a
		// key, any row holding '1' or 'true' in any case turns the switch on, and no row means
		// false.
		try (DataSet dataSet = DB.queryDataSet(InvDbParamHelper.class.getName(), new DBRoute("scm"), sql,
				new Object[] {key})) {
			while (dataSet.hasNext()) {
				String value = dataSet.next().getString("fvalue");
				if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}
}
