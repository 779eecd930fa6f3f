/*
 * Builds inventory bill error codes, each with a message localized through ResManager under the
 * resource key 'InvBillErrorCode_' plus the code. Getters are instance methods, and each call
 * creates a new ErrorCode. Messages with {0}, {1} placeholders can be filled by
 * CommonUtils.getCodeErrorMessage.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

	private static final String PROJECT = "scmc-im-business";

	private ErrorCode create(String code, String message) {
		// For example, code NO_ORG loads key InvBillErrorCode_NO_ORG in project scmc-im-business.
		// The given Chinese text is the default when no translation exists.
		return new ErrorCode(code, ResManager.loadKDString(message, "InvBillErrorCode_" + code, PROJECT));
	}

	public ErrorCode getNO_ORG() {
		return create("NO_ORG", "请先选择库存组织。");
	}

	public ErrorCode getEMPTY_BIZTYPE() {
		return create("EMPTY_BIZTYPE", "业务类型不能为空。");
	}

	public ErrorCode getNO_INVSCHEME() {
		return create("NO_INVSCHEME", "单据“{0}”的业务类型“{1}”没有对应的库存事务。");
	}

	public ErrorCode getERROR_MATERIAL_INV() {
		return create("ERROR_MATERIAL_INV", "物料库存信息没有对应的物料。");
	}

	public ErrorCode getERROR_UNITDISAMOUNT() {
		return create("ERROR_UNITDISAMOUNT", "单位折扣额不能大于单价。");
	}

	public ErrorCode getSELECT_WAREHOUSE() {
		return create("SELECT_WAREHOUSE", "请先选择仓库。");
	}

	public ErrorCode getERROR_WAREHOUSESET_NOTEXIT() {
		return create("ERROR_WAREHOUSESET_NOTEXIT", "库存组织“{0}”未维护仓库“{1}”。");
	}

	public ErrorCode getERROR_WAREHOUSE_INIT() {
		return create("ERROR_WAREHOUSE_INIT", "库存组织“{0}”的仓库“{1}”已结束初始化。");
	}

	public ErrorCode getERROR_WAREHOUSE_UNINIT() {
		return create("ERROR_WAREHOUSE_UNINIT", "库存组织“{0}”的仓库“{1}”未结束初始化。");
	}
}
