package kd.scmc.im.consts;

/**
 * 调整单常量：调整单的业务类型（bd_biztype 预置 id）
 */
public class AdjustBillConst {
	/** 物料调整 */
	public static final Long BIZTYPE_MATERIALADJUST = 1006201L;
	/** 批号调整 */
	public static final Long BIZTYPE_LOTADJUST = 1006202L;
	/** 其他调整 */
	public static final Long BIZTYPE_OTHERADJUST = 1006203L;
	/** 质检调整 */
	public static final Long BIZTYPE_INSPECTADJUST = 1006204L;
}
