// Stand-in for the host platform's DB: raw SQL runs on one in-memory H2 database, whose tables
// are created at first use from the schema file shipped with the module (db/schema.sql). The
// tables of entities are one data with the store (EntityTables); it shares the store's lock.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.EntityTables;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class DB {
	// ids start past the int range, as the host's 64-bit ids do (so they stay Long through JSON)
	private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
	private static Connection conn;

	private static synchronized Connection conn() throws SQLException {
		if (conn == null) {
			conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1", "sa", "");
			try (InputStream in = DB.class.getResourceAsStream("/db/schema.sql");
					Statement st = conn.createStatement()) {
				if (in != null) {
					String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
					for (String sql : script.split(";")) {
						if (!sql.trim().isEmpty()) {
							st.execute(sql);
						}
					}
				}
			} catch (java.io.IOException e) {
				throw new SQLException(e);
			}
		}
		return conn;
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn().prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Timestamp)
					? new java.sql.Timestamp(((Date) p).getTime()) : p);
		}
		return ps;
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		update(route, sql, params);
		return true;
	}

	public static int update(DBRoute route, String sql) {
		return update(route, sql, null);
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return executeBatch(route, sql, Collections.singletonList(params))[0];
	}

	private static int run(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
			return Math.max(ps.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw new KDException(e, sql);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		synchronized (MemoryStore.class) {
			return select(sql, params);
		}
	}

	private static DataSet select(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[md.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					Object v = rs.getObject(i + 1);
					v = v instanceof java.sql.Clob ? rs.getString(i + 1) : v;
					row[i] = v instanceof java.sql.Timestamp || v instanceof java.sql.Date
							? new Date(((Date) v).getTime()) : v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
				}
				rows.add(row);
			}
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), QueryServiceHelper.typeOf(rows, i));
			}
			return new ListDataSet(new RowMeta(fields), rows);
		} catch (SQLException e) {
			throw new KDException(e, sql);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	/**
	 * Runs one statement once per parameter row; returns the rows each run changed. What it writes
	 * in the table of an entity reaches the stored objects (EntityTables).
	 */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		synchronized (MemoryStore.class) {
			Map<Object, Map<String, Object>> before = EntityTables.before(sql);
			int[] counts = new int[paramsList.size()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = run(sql, paramsList.get(i));
			}
			EntityTables.after(sql, before);
			return counts;
		}
	}

	/** A new id for a row of the given table (one sequence serves all tables). */
	public static long genLongId(String tableName) {
		return genGlobalLongId();
	}

	/** count new ids for rows of the given table. */
	public static long[] genLongIds(String tableName, int count) {
		return genGlobalLongIds(count);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		synchronized (MemoryStore.class) {
			try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			} catch (Exception e) {
				throw new KDException(e, sql);
			}
		}
	}

	/** A new text id (the next global id as text, after the given prefix). */
	public static String genStringId(String prefix) {
		return (prefix == null ? "" : prefix) + genGlobalLongId();
	}

	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genGlobalLongId();
		}
		return ids;
	}
}
