// Stand-in for the host platform's QueryServiceHelper: flat queries on the in-memory store. Each
// result row holds the selected paths (or their aliases); entry fields give one row per entry row.
// Select expressions (case when ... end) are evaluated by the algo engine on the paths they read.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	private static final Pattern WORD = Pattern.compile("'(?:[^']|'')*'|([\\p{L}_][\\w.]*+)(?!\\s*\\()");
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then",
			"else", "end", "is", "null", "not", "and", "or", "in", "like", "between", "as", "true", "false"));

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<String[]> fields = MemoryStore.parseFields(selectFields);
		DynamicObjectType type = new DynamicObjectType(entityName);
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		for (Object[] row : MemoryStore.query(entityName, fields, filters, orderBy, top)) {
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < row.length; i++) {
				obj.set(fields.get(i)[1], row[i]);
			}
			result.add(obj);
		}
		return result;
	}

	/** The query of the given algo key (the key only names the caller). */
	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The primary keys of the rows that pass the filters, sorted and cut to top (top <= 0: all). */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new java.util.ArrayList<>();
		for (Object[] row : MemoryStore.query(entityName, MemoryStore.parseFields("id"), filters, orderBy, top)) {
			if (!pks.contains(row[0])) {
				pks.add(row[0]);
			}
		}
		return pks;
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !MemoryStore.load(entityName, filters, null).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return MemoryStore.loadById(entityName, pk) != null;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<String[]> fields = MemoryStore.parseFields(selectFields);
		List<Object[]> rows = MemoryStore.query(entityName, fields, filters, orderBy, top);
		Field[] metaFields = new Field[fields.size()];
		for (int i = 0; i < metaFields.length; i++) {
			metaFields[i] = new Field(fields.get(i)[1], typeOf(rows, i));
		}
		return new ListDataSet(new RowMeta(metaFields), rows);
	}

	/** Whether a select item is a field path or a literal, which the store reads itself. */
	static boolean isPath(String item) {
		return item.matches("[\\w.]+|'(?:[^']|'')*'");
	}

	/** The field paths a select item reads: itself, or the words of an expression (no keywords, functions). */
	static Set<String> pathsOf(String item) {
		Set<String> paths = new LinkedHashSet<>();
		if (isPath(item)) {
			paths.add(item);
			return paths;
		}
		Matcher m = WORD.matcher(item);
		while (m.find()) {
			if (m.group(1) != null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
				paths.add(m.group(1));
			}
		}
		return paths;
	}

	/**
	 * Evaluates select expressions (case when ..., arithmetic) on the algo engine, over rows holding
	 * the values of the named paths; gives one row of expression values per input row.
	 */
	static List<Object[]> evaluate(List<String> exprs, List<String> names, List<Object[]> rows) {
		Field[] fields = new Field[names.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(names.get(i), typeOf(rows, i));
		}
		String[] items = new String[exprs.size()];
		for (int i = 0; i < items.length; i++) {
			// KSQL's TO_DATE('yyyy-MM-dd') is a date literal; the engine reads it as a cast
			items[i] = exprs.get(i).replaceAll("(?i)\\bto_date\\(\\s*('[^']*')\\s*\\)", "cast($1 as Timestamp)") + " as v" + i;
		}
		List<Object[]> result = new ArrayList<>();
		for (Row row : new ListDataSet(new RowMeta(fields), rows).select(items)) {
			Object[] values = new Object[items.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			result.add(values);
		}
		return result;
	}

	/** The algo type of a column, from its first non-null value. */
	public static DataType typeOf(List<Object[]> rows, int col) {
		for (Object[] row : rows) {
			Object v = row[col];
			if (v instanceof Long || v instanceof Integer) {
				return DataType.LongType;
			} else if (v instanceof BigDecimal || v instanceof Double) {
				return DataType.BigDecimalType;
			} else if (v instanceof Date) {
				return DataType.DateType;
			} else if (v instanceof Boolean) {
				return DataType.BooleanType;
			} else if (v != null) {
				return DataType.StringType;
			}
		}
		return DataType.StringType;
	}
}
