/*
 * Holds fixed lookup data for bills that update inventory balances. It has the list of bill
 * entities that post to the balance, the five manufacturing bills mapped to their bill type
 * numbers, and a subset of bills mapped to their header database tables. It also has the SQL that
 * moves balance dates forward at period close. All three collections are wrapped unmodifiable, so
 * callers share them read-only and any add or put throws UnsupportedOperationException. The maps
 * are LinkedHashMaps, so iteration follows insertion order.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 更新库存余额的单据常量
 */
public class InvBalanceConst {

	/** 更新余额的库存单据 */
	private static final List<String> BAL_BILL_LIST = Collections.unmodifiableList(Arrays.asList("im_purinbill",
			"im_saloutbill", "im_otherinbill", "im_otheroutbill", "im_productinbill", "im_materialreqoutbill",
			"im_transdirbill", "im_transinbill", "im_transoutbill", "im_locationtransfer", "im_assembbill",
			"im_disassemblebill", "im_adjustbill", "im_ospurinbill", "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill",
			"im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_omcmplinbill"));

	/** 制造单据与其单据类型编码 */
	private static final Map<String, String> MDC_BILL_TYPE_MAP;

	/** 库存单据与其主表 */
	private static final Map<String, String> IM_BILL_TABLE_MAP;

	static {
		// Every key here also appears in the balance bill list.
		Map<String, String> mdc = new LinkedHashMap<>(8);
		mdc.put("im_mdc_mftmanuinbill", "im_MdcMftManuInBill_STD_BT_S");
		mdc.put("im_mdc_mftreturnbill", "im_MdcMftReturnBill_STD_BT_S");
		mdc.put("im_mdc_mftproorder", "im_MdcMftProOrder_STD_BT_S");
		mdc.put("im_mdc_mftfeedorder", "im_MdcMftFeedOrder_STD_BT_S");
		mdc.put("im_mdc_omcmplinbill", "im_MdcOmCmplInBill_STD_BT_S");
		MDC_BILL_TYPE_MAP = Collections.unmodifiableMap(mdc);

		// Only eleven of the nineteen listed bills have a table here, so get returns null for the
		// rest, for example im_assembbill.
		Map<String, String> tables = new LinkedHashMap<>(16);
		tables.put("im_purinbill", "t_im_purinbill");
		tables.put("im_saloutbill", "t_im_saloutbill");
		tables.put("im_otherinbill", "t_im_otherinbill");
		tables.put("im_otheroutbill", "t_im_otheroutbill");
		tables.put("im_productinbill", "t_im_productinbill");
		tables.put("im_materialreqoutbill", "t_im_materialreqoutbill");
		tables.put("im_transdirbill", "t_im_transdirbill");
		tables.put("im_transinbill", "t_im_transinbill");
		tables.put("im_transoutbill", "t_im_transoutbill");
		tables.put("im_mdc_mftmanuinbill", "t_im_mdc_mftmanuinbill");
		tables.put("im_mdc_mftreturnbill", "t_im_mdc_mftreturnbill");
		IM_BILL_TABLE_MAP = Collections.unmodifiableMap(tables);
	}

	public static List<String> getBalBillList() {
		return BAL_BILL_LIST;
	}

	public static Map<String, String> getMdcBillTypeMap() {
		return MDC_BILL_TYPE_MAP;
	}

	public static Map<String, String> getIMBillTableMap() {
		return IM_BILL_TABLE_MAP;
	}

	/**
	 * 按关账日期更新余额日期，参数：关账日期、组织、仓库、关账日期
	 */
	public static String getUpdateBalDateSql() {
		// Parameters bind in order: new balance date, org id, warehouse id, then the same date
		// again. The last condition only fills a null date or moves it forward and never moves it
		// backwards, so a repeat run with the same date changes nothing.
		return "UPDATE t_im_inv_realbalance SET fbaldate = ? WHERE forgid = ? AND fwarehouseid = ? "
				+ "AND (fbaldate IS NULL OR fbaldate < ?)";
	}
}
