package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存查询配置常量
 */
public class InvqueryCfgConst {

	/** 库存的全部数量字段 */
	public static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty",
			"avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd");

	/** 匹配规则出库可回写的数量字段（分析数量字段） */
	public static final List<String> OUTRULEQTYFIELDS = Arrays.asList("baseqty", "qty", "avbbaseqty", "avbqty");
}
