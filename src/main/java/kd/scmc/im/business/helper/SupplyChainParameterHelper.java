/*
 * Reads on/off switches from the supply-chain application-level parameter table by parameter
 * number, and passes the lookup to SystemCallParamHelper.
 */
package kd.scmc.im.business.helper;

/**
 * 供应链参数
 */
public class SupplyChainParameterHelper {
	private static final String SCM_PARAM = "sbs_scmcapplevelparam";

	/**
	 * 参数（按编码）是否启用
	 */
	public static boolean getEnableScmParam(String key) {
		return SystemCallParamHelper.isEnable(SCM_PARAM, key);
	}

	/**
	 * 平衡库存预留（PHLK001）是否启用：启用时平衡库存的预约量也占用可用库存
	 */
	public static boolean getScmParam() {
		return getEnableScmParam("PHLK001");
	}
}
