/*
 * Keeps the field name lists that inventory count schemes use to select and group balance and bill
 * data. Each getter returns a fresh clone, so a caller may change its array without affecting
 * other callers.
 */
package kd.scmc.im.consts;

/**
 * 库存盘点方案常量
 */
public class InvCountSchemeConst {

	/** 旧余额表（im_invacc）维度字段 */
	private static final String[] INVBALANCE_DIMENSION_FIELD = {"org", "warehouse", "location", "material",
			"lotnumber", "auxpty", "invstatus", "invtype", "ownertype", "owner", "keepertype", "keeper", "unit",
			"baseunit", "unit2nd"};

	/** 动账模型维度字段（不含数量） */
	private static final String[] DYMACC_MODEL_DIMENSION_EXCLUDE_QTY = {"org", "warehouse", "location", "material",
			"lotnumber", "auxpty", "invstatus", "invtype", "ownertype", "owner", "keepertype", "keeper", "unit",
			"baseunit", "unit2nd", "project", "configuredcode", "tracknumber", "producedate", "expirydate"};

	/** 单据数量字段 */
	private static final String[] QTY_FIELDS = {"qty", "baseqty", "qtyunit2nd"};

	/** 收发数量字段 */
	private static final String[] RECANDSEND_FIELD = {"inqty", "inbaseqty", "inqty2nd", "outqty", "outbaseqty",
			"outqty2nd"};

	/** 余额行的收发数量（置0）与期初数量，列顺序与单据收发行一致 */
	private static final String[] BAL_RECANDSEND_FIELD = {"0 as inqty", "0 as inbaseqty", "0 as inqty2nd",
			"0 as outqty", "0 as outbaseqty", "0 as outqty2nd", "bgnqty", "bgnbaseqty", "bgnqty2nd"};

	public static String[] getInvbalanceDimensionField() {
		return INVBALANCE_DIMENSION_FIELD.clone();
	}

	/**
	 * Holds the same fifteen fields as the old balance dimensions in the same order, then project,
	 * configuredcode, tracknumber, producedate and expirydate, twenty in all.
	 */
	public static String[] getDymaccModelDimensionExcludeQty() {
		return DYMACC_MODEL_DIMENSION_EXCLUDE_QTY.clone();
	}

	public static String[] getQtyfileds() {
		return QTY_FIELDS.clone();
	}

	public static String[] getRecandsendfield() {
		return RECANDSEND_FIELD.clone();
	}

	/**
	 * Returns nine columns: six literal zeros aliased in the same order as RECANDSEND_FIELD, so
	 * balance rows line up column by column with bill receive/send rows, then the three opening
	 * quantities.
	 */
	public static String[] getBalrecAndSendfield() {
		return BAL_RECANDSEND_FIELD.clone();
	}
}
