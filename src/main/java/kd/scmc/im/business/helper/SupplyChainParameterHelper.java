package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链参数
 */
public class SupplyChainParameterHelper {
	private static final String SCM_PARAM = "sbs_scmcapplevelparam";

	/**
	 * 参数（按编码）是否启用
	 */
	public static boolean getEnableScmParam(String key) {
		DynamicObject param = QueryServiceHelper.queryOne(SCM_PARAM, "enable",
				new QFilter("number", "=", key).toArray());
		return param != null && param.getBoolean("enable");
	}
}
