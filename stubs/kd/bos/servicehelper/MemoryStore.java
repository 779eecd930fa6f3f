// Stand-in only: the one in-memory store of entities behind the host's service helpers
// (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper,
// OperationServiceHelper, ORM). QFilters are evaluated on the stored objects: dotted paths go
// through basedata and entry rows, and a query on entry fields gives one row per entry row.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
	private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

	private MemoryStore() {
	}

	public static synchronized void clear() {
		DATA.clear();
	}

	private static Map<Object, DynamicObject> table(String entity) {
		Map<Object, DynamicObject> t = DATA.get(entity.toLowerCase());
		if (t == null) {
			t = new LinkedHashMap<>();
			DATA.put(entity.toLowerCase(), t);
			loadPreset(entity, t);
		}
		return t;
	}

	/**
	 * An app's preset rows of an entity, as the host loads them: the JSON array in the classpath
	 * resource /preset/ENTITY.json (an object value is a basedata object, an array an entry).
	 */
	private static void loadPreset(String entity, Map<Object, DynamicObject> t) {
		try (InputStream in = MemoryStore.class.getResourceAsStream("/preset/" + entity + ".json")) {
			if (in == null) {
				return;
			}
			String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
			JSONArray rows = JSON.parseArray(text);
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject obj = fromJson(EntityMetadataCache.getDataEntityType(entity), rows.getJSONObject(i));
				assignIds(obj);
				t.put(key(obj.getPkValue()), obj);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				for (int i = 0; i < ((JSONArray) v).size(); i++) {
					rows.add(fromJson(rows.getDynamicObjectType(), ((JSONArray) v).getJSONObject(i)));
				}
				continue;
			}
			if (v instanceof JSONObject) {
				v = fromJson(new DynamicObjectType(e.getKey()), (JSONObject) v);
			} else if (v instanceof Integer) {
				v = ((Integer) v).longValue();
			}
			obj.set(e.getKey(), v);
		}
		return obj;
	}

	private static Object key(Object pk) {
		return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
	}

	/** Whether a primary key is unset: null, "" or 0. */
	public static boolean emptyPk(Object pk) {
		return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
	}

	private static void assignIds(DynamicObject obj) {
		if (emptyPk(obj.getPkValue())) {
			obj.set(obj.getDataEntityType().getPrimaryKeyName(), DB.genGlobalLongId());
		}
		for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
			Object v = obj.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
				}
			}
		}
	}

	/** Saves copies of the objects; ids are given to the objects and entry rows that have none. */
	public static synchronized Object[] save(DynamicObject[] objs) {
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			assignIds(objs[i]);
			pks[i] = objs[i].getPkValue();
			table(objs[i].getDataEntityType().getName()).put(key(pks[i]), objs[i].copy());
		}
		return pks;
	}

	public static synchronized DynamicObject loadById(String entity, Object pk) {
		DynamicObject obj = pk == null ? null : table(entity).get(key(pk));
		if (obj == null && pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
			obj = table(entity).get(Long.valueOf((String) pk)); // a long id given as text
		}
		return obj == null ? null : loadRefs(obj.copy());
	}

	/**
	 * A declared basedata field (DynamicComplexProperty with a named type) that holds a bare id, as
	 * set by a caller, reads as the stored object of that id, as the host loads references.
	 */
	private static Object ref(DynamicObject obj, String prop, Object v) {
		IDataEntityProperty p = obj.getDataEntityType().getProperty(prop);
		if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection
				|| !(p instanceof DynamicComplexProperty) || ((DynamicComplexProperty) p).getComplexType() == null) {
			return v;
		}
		DynamicObject stored = table(((DynamicComplexProperty) p).getComplexType().getName()).get(key(v));
		return stored == null ? v : stored.copy();
	}

	/** Puts the stored objects in place of the bare ids of the object and of its entry rows. */
	private static DynamicObject loadRefs(DynamicObject obj) {
		for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
			Object v = obj.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					loadRefs(row);
				}
			} else if (ref(obj, p.getName(), v) != v) {
				obj.set(p.getName(), ref(obj, p.getName(), v));
			}
		}
		return obj;
	}

	public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject obj : table(entity).values()) {
			if (matches(obj, filters)) {
				result.add(loadRefs(obj.copy()));
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sort(result, orderBy, (o, f) -> resolve(o, new HashMap<>(), f));
		}
		return result;
	}

	public static synchronized int delete(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> t = table(entity);
		List<Object> pks = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> e : t.entrySet()) {
			if (matches(e.getValue(), filters)) {
				pks.add(e.getKey());
			}
		}
		for (Object pk : pks) {
			t.remove(pk);
		}
		return pks.size();
	}

	/** One query row context: the root object and the entry rows, by entry path. */
	private static final class Ctx {
		final DynamicObject root;
		final Map<String, DynamicObject> rows;

		Ctx(DynamicObject root, Map<String, DynamicObject> rows) {
			this.root = root;
			this.rows = rows;
		}
	}

	/** Splits "a, b as c" into {path, alias} pairs. */
	public static List<String[]> parseFields(String selectFields) {
		List<String[]> fields = new ArrayList<>();
		for (String f : selectFields.split(",")) {
			f = f.trim();
			if (f.isEmpty()) {
				continue;
			}
			String[] parts = f.split("(?i)\\s+as\\s+");
			if (parts.length == 1 && f.matches("[\\w.]+\\s+\\w+")) {
				// "path alias" without "as"
				parts = f.split("\\s+");
			}
			fields.add(new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim() });
		}
		return fields;
	}

	/**
	 * Runs a query: the rows that pass the filters, with the values of the fields (paths), sorted
	 * and cut to top (top <= 0: all).
	 */
	public static synchronized List<Object[]> query(String entity, List<String[]> fields, QFilter[] filters,
			String orderBy, int top) {
		Set<String> paths = new LinkedHashSet<>();
		for (String[] f : fields) {
			paths.add(f[0]);
		}
		collectPaths(filters, paths);
		if (orderBy != null) {
			for (String o : orderBy.split(",")) {
				if (!o.trim().isEmpty()) {
					paths.add(o.trim().split("\\s+")[0]);
				}
			}
		}
		List<Ctx> ctxs = new ArrayList<>();
		for (DynamicObject obj : table(entity).values()) {
			ctxs.addAll(expand(obj, filters, paths.toArray(new String[0])));
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sort(ctxs, orderBy, (c, f) -> resolve(c.root, c.rows, f));
		}
		List<Object[]> result = new ArrayList<>();
		for (Ctx c : ctxs) {
			if (top > 0 && result.size() >= top) {
				break;
			}
			Object[] row = new Object[fields.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = resolve(c.root, c.rows, fields.get(i)[0]);
			}
			result.add(row);
		}
		return result;
	}

	private static void collectPaths(QFilter[] filters, Set<String> paths) {
		if (filters == null) {
			return;
		}
		for (QFilter f : filters) {
			if (f == null) {
				continue;
			}
			paths.add(f.getProperty());
			for (QFilter.QFilterNest nest : f.getNests(false)) {
				collectPaths(nest.getFilter().toArray(), paths);
			}
		}
	}

	/** Entry paths a field path passes through, e.g. "billentry.material.number" gives "billentry". */
	private static List<String> entryPaths(DynamicObject root, String path) {
		List<String> result = new ArrayList<>();
		Object cur = root;
		String prefix = "";
		for (String seg : path.split("\\.")) {
			if (!(cur instanceof DynamicObject)) {
				break;
			}
			DynamicObject d = (DynamicObject) cur;
			prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
			Object v = d.get(seg);
			if (v instanceof DynamicObjectCollection
					|| d.getDataEntityType().getProperty(seg) instanceof DynamicCollectionProperty) {
				result.add(prefix);
				DynamicObjectCollection rows = d.getDynamicObjectCollection(seg);
				cur = rows.isEmpty() ? null : rows.get(0);
			} else {
				cur = v;
			}
		}
		return result;
	}

	/** The row contexts of one object that pass the filters (one per entry row used). */
	private static List<Ctx> expand(DynamicObject root, QFilter[] filters, String[] fieldPaths) {
		Set<String> paths = new LinkedHashSet<>();
		Collections.addAll(paths, fieldPaths);
		collectPaths(filters, paths);
		Set<String> entries = new LinkedHashSet<>();
		for (String p : paths) {
			entries.addAll(entryPaths(root, p));
		}
		List<Map<String, DynamicObject>> ctxRows = new ArrayList<>();
		ctxRows.add(new HashMap<>());
		List<String> sorted = new ArrayList<>(entries);
		sorted.sort(Comparator.comparingInt(s -> s.split("\\.").length));
		for (String entry : sorted) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			int dot = entry.lastIndexOf('.');
			for (Map<String, DynamicObject> rows : ctxRows) {
				DynamicObject parent = dot < 0 ? root : rows.get(entry.substring(0, dot));
				DynamicObjectCollection coll = parent == null ? null
						: parent.getDynamicObjectCollection(entry.substring(dot + 1));
				if (coll == null || coll.isEmpty()) {
					Map<String, DynamicObject> m = new HashMap<>(rows);
					m.put(entry, null);
					next.add(m);
					continue;
				}
				for (DynamicObject row : coll) {
					Map<String, DynamicObject> m = new HashMap<>(rows);
					m.put(entry, row);
					next.add(m);
				}
			}
			ctxRows = next;
		}
		List<Ctx> result = new ArrayList<>();
		for (Map<String, DynamicObject> rows : ctxRows) {
			Ctx c = new Ctx(root, rows);
			if (test(c, filters)) {
				result.add(c);
			}
		}
		return result;
	}

	/** The value of a dotted path; a basedata object gives its id. */
	public static Object resolve(DynamicObject root, Map<String, DynamicObject> rows, String path) {
		// a literal in a select list or a filter ('text', 12, 1.5, null) is its own value
		if (path.length() > 1 && path.startsWith("'") && path.endsWith("'")) {
			return path.substring(1, path.length() - 1).replace("''", "'");
		} else if (path.matches("-?\\d+")) {
			return Long.valueOf(path);
		} else if (path.matches("-?\\d*\\.\\d+")) {
			return new BigDecimal(path);
		} else if ("null".equalsIgnoreCase(path)) {
			return null;
		}
		Object cur = root;
		String prefix = "";
		for (String seg : path.split("\\.")) {
			if (!(cur instanceof DynamicObject)) {
				return null;
			}
			DynamicObject d = (DynamicObject) cur;
			prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
			Object v = ref(d, seg, d.get(seg));
			cur = v instanceof DynamicObjectCollection ? rows.get(prefix) : v;
		}
		return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
	}

	/** Tests a whole object against filters, entry fields matching when any entry row matches. */
	private static boolean matches(DynamicObject obj, QFilter[] filters) {
		return !expand(obj, filters, new String[0]).isEmpty();
	}

	private static boolean test(Ctx c, QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			if (f != null && !test(c, f)) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(Ctx c, QFilter f) {
		boolean r = compare(resolve(c.root, c.rows, f.getProperty()), f.getCP(), f.getValue());
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			boolean n = test(c, nest.getFilter());
			r = "and".equals(nest.getOp()) ? r && n : r || n;
		}
		return r;
	}

	private static boolean isBlank(Object v) {
		return v == null || v.toString().trim().isEmpty();
	}

	static int cmp(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			a = toBool(a) ? 1 : 0;
			b = toBool(b) ? 1 : 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		BigDecimal x = num(a);
		BigDecimal y = num(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean toBool(Object v) {
		return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	private static BigDecimal num(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean eq(Object a, Object b) {
		if (isBlank(a) || isBlank(b)) {
			// an empty field equals null, "", 0 and false, as the host's column defaults do
			Object other = isBlank(a) ? b : a;
			return isBlank(other) || (num(other) != null && num(other).signum() == 0) || "false".equals(other.toString());
		}
		return cmp(a, b) == 0;
	}

	private static boolean compare(Object left, String cp, Object value) {
		switch (cp) {
		case QCP.equals:
			return eq(left, value);
		case QCP.not_equals:
		case "<>":
			return !eq(left, value);
		case QCP.large_than:
			return left != null && cmp(left, value) > 0;
		case QCP.large_equals:
			return left != null && cmp(left, value) >= 0;
		case QCP.less_than:
			return left != null && cmp(left, value) < 0;
		case QCP.less_equals:
			return left != null && cmp(left, value) <= 0;
		case QCP.in:
		case QCP.not_in:
			boolean found = false;
			for (Object v : QFilter.valueList(value)) {
				found |= eq(left, v);
			}
			return QCP.in.equals(cp) == found;
		case QCP.like:
		case QCP.not_like:
			String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			boolean like = left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
			return QCP.like.equals(cp) == like;
		case QCP.is_null:
			return isBlank(left) || "0".equals(left.toString());
		case QCP.is_notnull:
			return !(isBlank(left) || "0".equals(left.toString()));
		default:
			throw new IllegalArgumentException("unknown compare operator " + cp);
		}
	}

	private static <T> void sort(List<T> items, String orderBy, BiFunction<T, String, Object> value) {
		List<String[]> keys = new ArrayList<>();
		for (String o : orderBy.split(",")) {
			String[] p = o.trim().split("\\s+");
			if (!p[0].isEmpty()) {
				keys.add(new String[] { p[0], p.length > 1 ? p[1].toLowerCase() : "asc" });
			}
		}
		items.sort((x, y) -> {
			for (String[] k : keys) {
				int r = cmp(value.apply(x, k[0]), value.apply(y, k[0]));
				if (r != 0) {
					return "desc".equals(k[1]) ? -r : r;
				}
			}
			return 0;
		});
	}
}
