// Stand-in for the master-data app's BizTypeConsts: ids of preset business types (bd_biztype).
package kd.bd.sbd.consts;

public class BizTypeConsts {
	/** VMI purchase in */
	public static final Long BIZTYPE_PURIN_VMI = 1110L;
	/** VMI purchase return */
	public static final Long BIZTYPE_PURINRETURN_VMI = 1111L;
}
