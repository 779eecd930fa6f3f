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

	/**
	 * 平衡库存预留（PHLK001）是否启用：启用时平衡库存的预约量也占用可用库存
	 */
	public static boolean getScmParam() {
		return getEnableScmParam("PHLK001");
	}
}
