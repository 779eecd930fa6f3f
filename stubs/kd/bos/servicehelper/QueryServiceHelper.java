// Stand-in for the host platform's QueryServiceHelper: flat queries on the in-memory store. Each
// result row holds the selected paths (or their aliases); entry fields give one row per entry row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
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
