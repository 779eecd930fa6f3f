/*
 * Supplies the entity key of the real-time inventory balance table.
 */
package kd.scmc.im.consts;

/**
 * 库存余额（动账）常量
 */
public class InvAccConst {

	/** 即时库存余额表 */
	private static final String BAL_TB = "im_inv_realbalance";

	public static String getBalTb() {
		return BAL_TB;
	}
}
