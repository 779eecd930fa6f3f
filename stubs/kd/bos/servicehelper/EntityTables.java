// Stand-in only: host metadata that pairs each entity whose table the module's SQL reads or writes
// with that table (field to column), and the bridge that keeps the store (MemoryStore) and those
// tables one data, as they are on the host. A save or delete through the store writes the entity's
// rows; SQL that inserts, updates or deletes rows of such a table changes the stored objects. An
// entity may also stand for the entry rows of another (its rows keyed by the parent's id).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public final class EntityTables {
	/** One table of an entity: of its header (entry null) or of an entry's rows. */
	private static final class Table {
		final String entity;
		final String entry;
		final String name;
		final String parentColumn;
		final String pkColumn;
		/** Column to field; a field "x.id" is the id of the basedata object in x. */
		final Map<String, String> fields = new LinkedHashMap<>();

		Table(String entity, String entry, String name, String parentColumn, String[] pairs) {
			this.entity = entity;
			this.entry = entry;
			this.name = name;
			this.parentColumn = parentColumn;
			for (String pair : pairs) {
				fields.put(pair.substring(pair.indexOf('=') + 1), pair.substring(0, pair.indexOf('=')));
			}
			pkColumn = fields.keySet().iterator().next();
		}
	}

	private static final Map<String, Table> BY_TABLE = new HashMap<>();
	private static final Map<String, List<Table>> BY_ENTITY = new HashMap<>();
	/** Entity to {parent entity, its entry, the field holding the parent's id}. */
	static final Map<String, String[]> ENTRY_ENTITIES = new HashMap<>();
	private static final Pattern WRITE = Pattern
			.compile("^\\s*(?:insert\\s+into|update|delete\\s+from|merge\\s+into)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
	/** Set while the bridge itself writes, so that its own SQL is not carried back to the store. */
	private static boolean writing;

	static {
		header("im_balanceinv_log", "T_IM_BALANCEINVLOG", "id=FID", "processrate=FPROCESSRATE");
		entry("im_balanceinv_log", "entryentity", "T_IM_BALANCEINVLOGENTRY", "FID", "id=FENTRYID",
				"processdata=FPROCESSDATA", "steptimespan=FSTEPTIMESPAN", "stepresult=FSTEPRESULT", "detailmsg=FDETAILMSG",
				"detailmsg_tag=FDETAILMSG_TAG");
		header("im_balanceinv_matchdetail", "T_IM_BALINV_MATCHDETAIL", "id=FID", "scheme.id=FSCHEMEID",
				"calculatenum=FCALCULATENUM", "creator.id=FCREATORID");
		entry("im_balanceinv_matchdetail", "entryentity", "T_IM_BALINV_DETAILENTRY", "FID", "id=FENTRYID");
		ENTRY_ENTITIES.put("im_balanceinv_matchentry", new String[] { "im_balanceinv_matchdetail", "entryentity", "matchid" });
		header("im_balanceinv_advice", "T_IM_INVADVICE", "id=FID", "calculatenum=FCALCULATENUM");
		entry("pm_requirapplybill", "billentry", "T_PM_REQUIRAPPLYBILLENTRY", "FID", "id=FENTRYID",
				"balancestatus=FBALANCESTATUS");
		header("im_lotintrack", "T_IM_LOTINTRACK", "id=FID", "org.id=FORGID", "biztime=FBIZTIME",
				"materialmaster.id=FMATERIALMASTERID", "lotnumber=FLOTNUMBER", "producedate=FPRODUCEDATE",
				"expirydate=FEXPIRYDATE", "creator.id=FCREATORID", "createtime=FCREATETIME", "modifier.id=FMODIFIERID",
				"modifytime=FMODIFYTIME");
		header("im_inv_realbalance", "T_IM_INV_REALBALANCE", "id=FID", "org.id=FORGID", "warehouse.id=FWAREHOUSEID",
				"baldate=FBALDATE");
		for (String bill : new String[] { "purinbill", "saloutbill" }) {
			header("im_" + bill, "T_IM_" + bill.toUpperCase(), "id=FID", "bookdate=FBOOKDATE", "biztime=FBIZTIME",
					"isinitbill=FISINITBILL");
		}
		for (String bill : new String[] { "otherinbill", "otheroutbill", "materialreqoutbill", "transdirbill",
				"transinbill", "transoutbill" }) {
			header("im_" + bill, "T_IM_" + bill.toUpperCase(), "id=FID", "bookdate=FBOOKDATE", "biztime=FBIZTIME");
		}
		for (String bill : new String[] { "productinbill", "mdc_mftmanuinbill", "mdc_mftreturnbill" }) {
			header("im_" + bill, "T_IM_" + bill.toUpperCase(), "id=FID", "bookdate=FBOOKDATE", "biztime=FBIZTIMES");
		}
		entry("sctm_scpo", "billentry", "T_SCTM_SCPOENTRY", "FID", "id=FENTRYID", "entrysettleorg.id=FENTRYSETTLEORGID");
		entry("sctm_scpo", "billentry", "T_SCTM_SCPOENTRY_R", null, "id=FENTRYID", "payablepriceqty=FPAYABLEPRICEQTY",
				"payableamount=FPAYABLEAMOUNT");
		header("bd_operatorgroup", "T_BD_OPERATORGROUP", "id=FID");
		entry("bos_flex", "entryentity", "T_BAS_FLEX_PROPERTY", "FID", "id=FENTRYID");
		header("im_invdbparam", "T_IM_INVDBPARAM", "id=FID", "org.id=FORGID", "key=FKEY", "value=FVALUE");
		header("im_invplaninit", "T_IM_INVPLANINIT", "id=FID", "initstatus=FINITSTATUS", "modifier.id=FMODIFIERID",
				"modifytime=FMODIFYTIME");
		String[] base = { "id=FID", "number=FNUMBER", "createorg.id=FCREATEORGID", "useorg.id=FUSEORGID",
				"createtime=FCREATETIME", "creator.id=FCREATORID" };
		header("mrp_resourceregister_cf", "T_MRP_RESOURCEREGISTER", base);
		header("mrp_billfieldtransfer", "T_MRP_BILLFIELDTRANSFER", base);
		header("mrp_calplanconfig", "T_MRP_CALPLANCONFIG", base);
		entry("mrp_calplanconfig", "entryentity", "T_MRP_CALPLANCONFIGENTRY", "FID", "id=FENTRYID", "seq=FSEQ",
				"bizplan.id=FBIZPLANID");
		header("mrp_algoregister", "T_MRP_ALGOREGISTER", with(base, "ctrlstrategy=FCTRLSTRATEGY", "modifytime=FMODIFYTIME",
				"modifier.id=FMODIFIERID"));
		header("mrp_businessplan", "T_MRP_BUSINESSPLAN", with(base, "ctrlstrategy=FCTRLSTRATEGY", "modifytime=FMODIFYTIME",
				"modifier.id=FMODIFIERID", "cellstr=FCELLSTR", "xml=FXML"));
	}

	private EntityTables() {
	}

	private static String[] with(String[] pairs, String... more) {
		List<String> all = new ArrayList<>();
		Collections.addAll(all, pairs);
		Collections.addAll(all, more);
		return all.toArray(new String[0]);
	}

	private static void header(String entity, String table, String... pairs) {
		entry(entity, null, table, null, pairs);
	}

	private static void entry(String entity, String entry, String table, String parentColumn, String... pairs) {
		Table t = new Table(entity, entry, table, parentColumn, pairs);
		BY_TABLE.put(table, t);
		BY_ENTITY.computeIfAbsent(entity, k -> new ArrayList<>()).add(t);
	}

	/** The table of an entity's header; null when its table is not one the module's SQL uses. */
	public static String tableOf(String entity) {
		for (Table t : BY_ENTITY.getOrDefault(entity, Collections.emptyList())) {
			if (t.entry == null) {
				return t.name;
			}
		}
		return null;
	}

	// ---- store to tables

	/** The store saved obj in place of old (null when new): its rows go into its tables. */
	static void saved(DynamicObject old, DynamicObject obj) {
		for (Table t : BY_ENTITY.getOrDefault(obj.getDataEntityType().getName(), Collections.emptyList())) {
			if (t.entry == null) {
				merge(t, obj, null, old == null);
				continue;
			}
			Set<Object> gone = ids(old, t.entry);
			for (DynamicObject row : rows(obj, t.entry)) {
				merge(t, row, obj.getPkValue(), !gone.remove(MemoryStore.key(row.getPkValue())));
			}
			delete(t, gone);
		}
	}

	/** The store deleted obj: its rows leave its tables. */
	static void deleted(DynamicObject obj) {
		for (Table t : BY_ENTITY.getOrDefault(obj.getDataEntityType().getName(), Collections.emptyList())) {
			delete(t, t.entry == null ? Collections.singleton(MemoryStore.key(obj.getPkValue())) : ids(obj, t.entry));
		}
	}

	/** The store was emptied: so are the tables. */
	static void clear() {
		for (Table t : BY_TABLE.values()) {
			write("DELETE FROM " + t.name, null);
		}
	}

	private static List<DynamicObject> rows(DynamicObject obj, String entry) {
		Object rows = obj == null ? null : obj.get(entry);
		return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : Collections.emptyList();
	}

	private static Set<Object> ids(DynamicObject obj, String entry) {
		Set<Object> ids = new HashSet<>();
		for (DynamicObject row : rows(obj, entry)) {
			ids.add(MemoryStore.key(row.getPkValue()));
		}
		return ids;
	}

	/** Writes a row; on insert, a field the object never set leaves its column to the table's default. */
	private static void merge(Table t, DynamicObject obj, Object parentId, boolean insert) {
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Map.Entry<String, String> f : t.fields.entrySet()) {
			String field = f.getValue();
			Object v = dbValue(obj.get(field.endsWith(".id") ? field.substring(0, field.length() - 3) : field));
			if (v != null || !insert) {
				columns.add(f.getKey());
				values.add(v);
			}
		}
		if (t.parentColumn != null) {
			columns.add(t.parentColumn);
			values.add(dbValue(parentId));
		}
		write("MERGE INTO " + t.name + " (" + String.join(",", columns) + ") KEY (" + t.pkColumn + ") VALUES ("
				+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
	}

	private static Object dbValue(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		} else if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		} else if (v instanceof LocaleString) {
			return v.toString();
		}
		return "".equals(v) ? null : v;
	}

	private static void delete(Table t, Set<Object> pks) {
		for (Object pk : pks) {
			write("DELETE FROM " + t.name + " WHERE " + t.pkColumn + " = ?", new Object[] { pk });
		}
	}

	private static void write(String sql, Object[] params) {
		writing = true;
		try {
			DB.update(DBRoute.of("scm"), sql, params);
		} finally {
			writing = false;
		}
	}

	// ---- tables to store

	private static Table written(String sql) {
		Matcher m = WRITE.matcher(sql);
		return writing || !m.find() ? null : BY_TABLE.get(m.group(1).toUpperCase());
	}

	/** Before SQL runs: the rows of the entity table it writes, by key; null when it writes none. */
	public static Map<Object, Map<String, Object>> before(String sql) {
		Table t = written(sql);
		return t == null ? null : snapshot(t);
	}

	/** After SQL ran: the stored objects take what it changed in the rows given by before. */
	public static void after(String sql, Map<Object, Map<String, Object>> before) {
		if (before == null) {
			return;
		}
		Table t = written(sql);
		Map<Object, Map<String, Object>> after = snapshot(t);
		Set<Object> keys = new HashSet<>(before.keySet());
		keys.addAll(after.keySet());
		for (Object pk : keys) {
			if (!Objects.equals(before.get(pk), after.get(pk))) {
				apply(t, pk, before.get(pk), after.get(pk));
			}
		}
	}

	private static Map<Object, Map<String, Object>> snapshot(Table t) {
		return DB.query(DBRoute.of("scm"), "SELECT * FROM " + t.name, null, (ResultSet rs) -> {
			Map<Object, Map<String, Object>> rows = new HashMap<>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					row.put(md.getColumnLabel(i).toUpperCase(), v instanceof Clob ? rs.getString(i)
							: v instanceof Date ? new Date(((Date) v).getTime()) : v);
				}
				rows.put(MemoryStore.key(row.get(t.pkColumn)), row);
			}
			return rows;
		});
	}

	private static void apply(Table t, Object pk, Map<String, Object> before, Map<String, Object> after) {
		Map<Object, DynamicObject> objs = MemoryStore.table(t.entity);
		DynamicObject obj;
		if (t.entry == null) {
			obj = objs.get(pk);
			if (after == null) {
				objs.remove(pk);
				return;
			} else if (obj == null) {
				obj = new DynamicObject(EntityMetadataCache.getDataEntityType(t.entity));
				objs.put(pk, obj);
			}
		} else {
			DynamicObject parent = null;
			obj = null;
			for (DynamicObject o : objs.values()) {
				for (DynamicObject row : rows(o, t.entry)) {
					if (MemoryStore.key(row.getPkValue()).equals(pk)) {
						parent = o;
						obj = row;
					}
				}
			}
			Object parentId = after == null || t.parentColumn == null ? null : MemoryStore.key(after.get(t.parentColumn));
			boolean moved = obj != null && parentId != null && !parentId.equals(MemoryStore.key(parent.getPkValue()));
			if (obj != null && (after == null || moved)) {
				rows(parent, t.entry).remove(obj);
			}
			if (after == null) {
				return;
			} else if (obj == null || moved) {
				parent = objs.get(parentId);
				if (parent == null) {
					return; // a row of no stored object
				}
				DynamicObjectCollection rows = parent.getDynamicObjectCollection(t.entry);
				rows.add(obj != null ? obj : new DynamicObject(rows.getDynamicObjectType()));
				obj = rows.get(rows.size() - 1);
			}
		}
		for (Map.Entry<String, String> f : t.fields.entrySet()) {
			Object v = after.get(f.getKey());
			if (before == null || !Objects.equals(v, before.get(f.getKey()))) {
				set(obj, f.getValue(), v);
			}
		}
	}

	/** Sets a column's value on a stored object, as the type of the field (or of its old value). */
	private static void set(DynamicObject obj, String field, Object v) {
		String name = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
		DynamicProperty p = obj.getDataEntityType().getProperty(name);
		Object old = obj.get(name);
		if (!name.equals(field)) {
			DynamicObjectType type = old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType()
					: p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null
							? ((DynamicComplexProperty) p).getComplexType() : new DynamicObjectType(name);
			obj.set(name, MemoryStore.emptyPk(v) ? null : new DynamicObject(type, MemoryStore.key(v)));
			return;
		}
		Class<?> type = old != null ? old.getClass() : p != null ? p.getPropertyType() : Object.class;
		if (v != null && type == Boolean.class) {
			v = "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
		} else if (v instanceof Number && type == Integer.class) {
			v = ((Number) v).intValue();
		} else if (v instanceof Number && type == Long.class) {
			v = ((Number) v).longValue();
		} else if (v != null && type == BigDecimal.class) {
			v = new BigDecimal(v.toString());
		} else if (v != null && type == String.class) {
			v = v.toString();
		}
		obj.set(name, v);
	}
}
