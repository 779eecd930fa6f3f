/*
 * Chooses entry and field keys for transform bills. The assembly bill swaps the before and after
 * entries compared with other bill types.
 */
package kd.scmc.im.consts;

/**
 * 转换类单据模板（组装、拆卸、形态转换等）的分录与字段标识
 */
public class TransformBillTplEntryConst {

	/** 组装单：出库的是子件分录afterentity */
	private static final String ASSEMBBILL = "im_assembbill";

	/**
	 * 转换前（出库）或转换后（入库）分录的标识
	 */
	public static String getEntryByBillType(String billType, boolean after) {
		if (ASSEMBBILL.equals(billType)) {
			// For example, im_assembbill with after=true gives billentry, while im_adjustbill with
			// after=true gives afterentity.
			return after ? "billentry" : "afterentity";
		}
		return after ? "afterentity" : "billentry";
	}

	/**
	 * 分录字段的标识：转换后分录的字段带后缀1（组装单除外）
	 */
	public static String getConstByBillType(String billType, boolean after, String key) {
		// For example, ('im_adjustbill', true, 'qty') gives 'qty1', while the assembly bill keeps
		// 'qty'.
		return after && !ASSEMBBILL.equals(billType) ? key + "1" : key;
	}
}
