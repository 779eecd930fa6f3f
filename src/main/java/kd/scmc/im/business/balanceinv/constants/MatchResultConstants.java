/*
 * Field keys and code values for the match detail entity im_balanceinv_matchdetail. Each row pairs
 * one demand bill entry with one supply entry and the quantity matched between them. Quantities
 * appear in the base unit and also in the supply side's own unit and auxiliary unit. Several
 * constant names differ from their stored keys or share a description, so code must use the exact
 * string values.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * <p>
 * Title:MatchResultConstants.java
 * </p>
 * <p>
 * Description: 匹配结果明细
 */

public class MatchResultConstants
{
    public static final String ENTITY_NUMBER = "im_balanceinv_matchdetail";
    /**
     * Named ENTITY_ENTITY but holds the entry collection key entryentity.
     */
    public static final String ENTITY_ENTITY = "entryentity";

    // header
    public static final String NUMBER = "number";// 运算编码
    public static final String SCHEME_ID = "scheme";// 执行方案(id)
    public static final String CALCULATE_NUM = "calculatenum";// 运算编码
    public static final String CREATE_TIME = "createtime";// 运算时间

    /**
     * Stored as invorg; the name says balance organization while the description says demand-side
     * inventory organization.
     */
    public static final String BALANCE_ORG = "invorg";// 需求方库存组织     // 平衡组织
    /**
     * The key is spelled materiel, as is supplymateriel, and lookups must use it exactly.
     */
    public static final String MATERIAL = "materiel";// 物料
    public static final String ASSIST_PROP = "auxpty";

    public static final String DEMAND_ORG = "demandorg";// 需求方业务组织
    /**
     * The original demand, remaining demand and matched quantities are all base-unit values.
     */
    public static final String ORIGIN_DEMAND_BASE_QTY = "previousbaseqty";// 需求方原基本数量
    public static final String CUR_DEMAND_BASE_QTY = "demandbaseqty";// 需求方剩余基本数量
    public static final String MATCH_BASE_QTY = "matchbaseqty";// 匹配基本数量
    public static final String ORIGIN_SUPPLY_BASE_QTY = "srcsupplybaseqty";// 供应方原始基本数量

    public static final String DEMAND_BILL_TYPE = "demandbilltype";// 需求单类别(需求来源类型)
    public static final String DEMAND_BILL_NUM = "demandbillno";// 需求单号

    public static final String DEMAND_DATE = "demanddate";// 需求日期
    public static final String DEMAND_ORDER = "level";// 需求单排序
    public static final String DEMAND_BILL_ID = "demandbillid";// 需求单id
    public static final String DEMAND_ENTRY_ID = "demandentryid";// 需求单分录id
    public static final String DEMAND_ENTRY_SEQ = "demandbillseq";// 需求单顺序号

    public static final String SUPPLY_ORG = "supplyorg";// 供应方业务组织
    public static final String INV_STOCK_TYPE = "invstocktype";// 供应单类型(合格库、让步接收库、等等)
    public static final String SUPPLY_BILL_TYPE = "supplybilltype";// 供应单类别(需求来源类型)
    public static final String SUPPLY_BILL_DATE = "supplybilldate";// 供应单单据日期
    public static final String SUPPLY_BILL_NUM = "supplybillno";// 供应单号
    public static final String SUPPLY_BILL_ID = "supplybillid";// 供应单id
    public static final String SUPPLY_ENTRY_ID = "supplybillentryid";// 供应单分录id
    public static final String SUPPLY_ENTRY_SEQ = "supplybillseq";// 供应单顺序号

    public static final String SUPPLY_TYPE = "supplytype";// 供应类型(库存、采购、生产、委外、寄售)
    public static final String SUPPLY_TYPE_ORDER = "supplytypelevel";// 供应类型顺序
    public static final String SUPPLY_MATERIAL = "supplymateriel";// 供应物料
    public static final String SUPPLY_WAREHOUSE = "supplywarehouse";// 供应仓库
    public static final String SUPPLY_LOCATION = "supplylocation";// 供应仓位/货位

    public static final String SUPPLY_DETAIL_ORDER = "supplydetaillevel";// 供应明细顺序
    public static final String DEMAND_OWNER = "demandowner";// 需求方货主
    public static final String DEMAND_OWNER_TYPE = "demandownertype";// 需求方货主类型
    public static final String SUPPLY_OWNER = "supplyowner";// 供应方货主
    public static final String SUPPLY_OWNER_TYPE = "supplyownertype";// 供应方货主类型
    public static final String SUPPLY_ASSIST_PROP = "supplyauxpty";// 供应方辅助属性

    /**
     * Letter codes for supply type; here C is consignment requisition, while in
     * BalanceAdviseConstants C is consignment settlement and A is purchase advice, so the two code
     * sets must not be mixed.
     */
    public static final String INVENTORY_SUPPLY = "A";// 库存供应
    public static final String TRANSFER_SUPPLY = "B";// 调拨供应
    public static final String VMI_REQ = "C";// 寄售领料
    public static final String VMI_TRANSFER = "D";// 寄售转移
    /**
     * extrainfo and errormsg are two different result fields, and each has a _tag companion key.
     */
    public static final String ERROR_INFO = "extrainfo";// 错误信息
    public static final String ERROR_INFO_TAG = "extrainfo_tag";// 错误信息
    public static final String BIZ_TYPE = "biztype";// 业务类型
    public static final String DEMAND_KIND = "demandkind";// 需求单据类型

    public static final String INV_ADVICE = "invadvice";// 需求方建议(id)
    public static final String INV_ADVICE_SEQ = "invadviceseq";// 需求方建议序号

    public static final String BASE_UNIT = "baseunit";// 基本单位
    public static final String SUPPLY_UNIT = "supplyunit";// 供应单位
    /**
     * matchqty is in supplyunit, while matchbaseqty holds the match in baseunit.
     */
    public static final String MATCH_QTY = "matchqty";// 匹配数量(供应方单位数量)
    
    public static final String SUPPLYUNIT2ND = "supplyunit2nd";// 供应辅助单位
	public static final String MATCHQTY2ND = "matchqty2nd";// 匹配数量(供应方辅助单位数量)
	
	public static final String SUPPLY_INV_ORG = "supplyinvorg";// 供应库存组织
	/**
	 * Stored as invstatus here, while the advice entity uses storestate for the same description.
	 */
	public static final String STORE_STATE = "invstatus";// 供应方库存状态
	public static final String SUPPLY_STORE_TYPE = "supplystoretype"; // 供应方库存类型
	public static final String ERROR_MSG = "errormsg";// 执行结果
	public static final String ERROR_MSG_TAG = "errormsg_tag";// 执行结果
	public static final String ADVICE_TYPE = "advicetype";//建议类型
	public static final String RESERVEID = "reserveid";//意向预留记录
	/**
	 * A separate entity number, not a field of the match detail.
	 */
	public static final String IM_BALANCEINV_MATCHENTRY = "im_balanceinv_matchentry";
	
	public static final String MATCHID = "matchid";//匹配关系
	public static final String COMFIRMSTATUS = "comfirmstatus";//行锁定状态
	/**
	 * The comfirmstatus values are the strings "0" and "1", so they are compared as text.
	 */
	public static final String UNCOMFIRM = "0";//未锁定
	public static final String COMFIRMED = "1";//已确认
	
	public static final String ISHISTORY = "ishistory";// 是否历史数据
	public static final String CREATOR = "creator";// 创建人
}
