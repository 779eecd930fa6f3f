package kd.scmc.im.consts;

/**
 * 库存业务类型（bd_biztype）预置主键
 */
public class BizTypeConsts {
	/** 委托代销出库 */
	public static final Long BIZTYPE_SALOUT_ENTRUST = 2210L;
	/** 委托代销退货 */
	public static final Long BIZTYPE_SALOUTRETURN_ENTRUST = 2211L;
}
