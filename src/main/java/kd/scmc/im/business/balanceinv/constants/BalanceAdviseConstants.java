/*
 * Field keys, operation names and code values for the balance-inventory advice entity
 * im_balanceinv_advice. Header fields and entry fields share one flat set of constants, and the
 * entry rows sit under entryentity. Several constant names differ from their stored keys, so a
 * query or field access must use the string value, not the constant's name.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * <p>
 * Title:BalanceAdviseConstants.java
 * </p>
 * <p>
 * Description: 平衡利库结果
 */

public class BalanceAdviseConstants {

	public static final String ID = "id";
	public static final String DEMAND_BILL_ENTRY_ID = "demandbillentryid";

	// 字段常量--英文
	public static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Each letter is an advicetype value; these letters are unrelated to the same letters in
	 * MatchResultConstants, where A, for example, means stock supply.
	 */
	public static final String PURCHASE_ADVISE = "A";// 采购建议
	public static final String MATERIAL_REQ_ADVISE = "B";// 领料申请
	public static final String VMI_MAT_REQ = "C";// 寄售结算
	public static final String VMI_TRANSFER = "D";// 寄售转移
	public static final String TRANSFER_ADVISE = "E";// 调拨申请
	public static final String CENTER_PUR_ADVISE = "F";// 集采提货
	public static final String PRE_IN = "G";// 预采入库

	public static final String ENTITY_NUMBER = "im_balanceinv_advice";
	/**
	 * Operation keys kept as plain strings; DELETE_OPERATE further down is another.
	 */
	public static final String AUDIT = "audit";
	public static final String SUBMIT = "submit";
	public static final String ADVISE_QTY = "adviseqty";// 建议数量
	public static final String BASE_QTY = "baseqty";// 建议库存基本数量
	public static final String CALCULATE_NUM = "calculatenum";// 运算编码
	public static final String BALANCE_INV_SCHEME = "balanceinvscheme";// 执行方案
	public static final String SUPPLY_ORG = "supplyorg";
	public static final String DEMAND_ORG = "demandorg";
	public static final String SUPPLY_INV_ORG = "supplyinvorg";
	/**
	 * Named DEMAND_INV_ORG but stored as invorg; likewise BALANCE_ORG maps to org.
	 */
	public static final String DEMAND_INV_ORG = "invorg";
	public static final String ADVICE_TYPE = "advicetype";
	public static final String BALANCE_ORG = "org";
	// 需求单单据类型
	public static final String DEMAND_KIND = "demandkind";
	public static final String BIZ_TYPE = "biztype";
	public static final String DEMAND_BILL_ID = "demandbillid";
	// 下推参数
	public static final String DELETE_OPERATE = "delete";
	public static final String BILLSTATUS = "billstatus";
	/**
	 * Value of billstatus for a saved bill.
	 */
	public static final String BILLSTATUS_SAVE = "A";
	/**
	 * STORE_STATE (storestate) and SUPPLY_STORE_STATE (supplystorestate) carry the same
	 * description but are different fields.
	 */
	public static final String STORE_STATE = "storestate";// 供应方库存状态
	public static final String SUPPLIER = "supplier";// 供应方供应商
	public static final String REMAIN_IN_BASE_QTY = "remaininbaseqty";// 剩余入库基本数量
	public static final String MATERIAL = "material";
	public static final String BASE_UNIT = "baseunit";
	public static final String PLAN_FINISH_DATE = "planfinishdate";
	public static final String PLAN_START_DATE = "planstartdate";
	public static final String SUPPLY_WAREHOUSE = "supplywarehouse";//供应方仓库
	public static final String BILL_NO = "billno";
	public static final String SUPPLY_LOCATION = "supplylocation";//供应方库位
	public static final String SUPPLY_STORE_TYPE = "supplystoretype";//供应方库存类型
	public static final String SUPPLY_STORE_STATE = "supplystorestate";// 供应方库存状态
	/**
	 * The supply-side owner fields use the bare keys ownertype and owner, not supply-prefixed
	 * ones.
	 */
	public static final String SUPPLY_OWNER_TYPE = "ownertype";//供应方货主类型
	public static final String SUPPLY_OWNER = "owner";//供应方货主
	public static final String PUR_ORG = "purorg";//采购组织
	/**
	 * Like remaininbaseqty, this is a base-unit quantity.
	 */
	public static final String JOIN_IN_BASE_QTY = "joininbaseqty";//已加入入库单基本数量
	public static final String DEMAND_BILL = "demandbill";
	public static final String APPLY_BILL_TYPE = "applybilltype";//供应方单据类型
	public static final String IS_CLOSED = "isclosed";
	public static final String IS_CANCEL = "iscancel";
	public static final String CREATOR = "creator";

}
