package kd.scmc.im.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 库存计划初始化数据：各实体按编码的初始化SQL（语句以分号加换行分隔，参数顺序见InvPlanInitHelper.getInsertValue）与预留ID
 */
public class InvPlanConst {

	/** 实体 - (编码 - 初始化SQL) */
	public static final Map<String, Map<String, String>> SQL = new HashMap<>();

	/** 实体 - (编码 - 预留ID) */
	public static final Map<String, Map<String, Long>> DATA_IDS = new HashMap<>();

	static {
		put("mrp_resourceregister_cf", "IM-ZYDJ-Orignal", 1960000000000000001L,
				"insert into t_mrp_resourceregister (fid, fnumber, fcreateorgid, fuseorgid, fcreatetime, fcreatorid)"
						+ " values (%d, '%s', ?, ?, ?, ?)");
		put("mrp_billfieldtransfer", "IM-DJZD-Orignal", 1960000000000000002L,
				"insert into t_mrp_billfieldtransfer (fid, fnumber, fcreateorgid, fuseorgid, fcreatetime, fcreatorid)"
						+ " values (%d, '%s', ?, ?, ?, ?)");
		put("mrp_algoregister", "IM-SFZC-Orignal", 1960000000000000003L,
				"insert into t_mrp_algoregister (fid, fnumber, fcreateorgid, fuseorgid, fctrlstrategy, fcreatetime,"
						+ " fcreatorid, fmodifytime, fmodifierid) values (%d, '%s', ?, ?, ?, ?, ?, ?, ?)");
		put("mrp_businessplan", "IM-YWFA-Orignal", 1960000000000000004L,
				"insert into t_mrp_businessplan (fid, fnumber, fcellstr, fcreateorgid, fuseorgid, fctrlstrategy,"
						+ " fcreatetime, fcreatorid, fmodifytime, fxml, fmodifierid)"
						+ " values (%d, '%s', ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		put("mrp_calplanconfig", "IM-JSFA-Orignal", 1960000000000000005L,
				"insert into t_mrp_calplanconfig (fid, fnumber, fcreatetime, fcreateorgid, fuseorgid, fcreatorid)"
						+ " values (%d, '%s', ?, ?, ?, ?)");
	}

	/**
	 * 登记一条初始化数据：先删除预留ID的旧数据，再插入
	 */
	private static void put(String entity, String number, long id, String insertSql) {
		String table = insertSql.substring("insert into ".length(), insertSql.indexOf(' ', "insert into ".length()));
		SQL.computeIfAbsent(entity, k -> new HashMap<>()).put(number,
				"delete from " + table + " where fid = " + id + ";\n" + String.format(insertSql, id, number));
		DATA_IDS.computeIfAbsent(entity, k -> new HashMap<>()).put(number, id);
	}
}
