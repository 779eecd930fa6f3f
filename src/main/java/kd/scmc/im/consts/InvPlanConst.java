/*
 * Builds the SQL scripts that seed inventory-plan initial data once, at class load. Each entity
 * and number gets a script that deletes any row with the reserved id and then inserts it fresh,
 * and the reserved id is recorded alongside. SQL and DATA_IDS are keyed the same way, entity then
 * number, and both are plain mutable HashMaps filled by put. The reserved id and number are
 * formatted into the text, while '?' placeholders stay for values bound later.
 */
package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
		// Takes two statements: the header insert, and an entry row that points at the reserved
		// business plan id registered for IM-YWFA-Orignal. Deletes run for both tables by fid =
		// the header id.
		put("mrp_calplanconfig", "IM-JSFA-Orignal", 1960000000000000005L,
				"insert into t_mrp_calplanconfig (fid, fnumber, fcreatetime, fcreateorgid, fuseorgid, fcreatorid)"
						+ " values (%d, '%s', ?, ?, ?, ?)",
				// 第一行分录关联预留的业务计划
				"insert into t_mrp_calplanconfigentry (fentryid, fid, fseq, fbizplanid)"
						+ " values (1960000000000000006, %d, 1, 1960000000000000004)");
	}

	/**
	 * 登记一条初始化数据：先删除预留ID的旧数据（表头与分录），再依次插入
	 */
	private static void put(String entity, String number, long id, String... insertSqls) {
		// All deletes come before any insert, so running a script twice leaves one copy of each
		// reserved row.
		List<String> sqls = new ArrayList<>();
		for (String insertSql : insertSqls) {
			// The table name is the word after 'insert into ', for example
			// t_mrp_calplanconfigentry for the second calplanconfig statement. A space must follow
			// the table name.
			String table = insertSql.substring("insert into ".length(), insertSql.indexOf(' ', "insert into ".length()));
			sqls.add("delete from " + table + " where fid = " + id);
		}
		for (String insertSql : insertSqls) {
			// %d takes the id and %s the number. String.format ignores surplus arguments, so the
			// entry insert, with only one %d, uses just the id.
			sqls.add(String.format(insertSql, id, number));
		}
		// Statements are joined with ';' and a newline. A second put for the same entity and
		// number replaces the earlier script and id.
		SQL.computeIfAbsent(entity, k -> new HashMap<>()).put(number, String.join(";\n", sqls));
		DATA_IDS.computeIfAbsent(entity, k -> new HashMap<>()).put(number, id);
	}
}
