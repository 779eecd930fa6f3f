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
	/**
	 * All entities live in this one static map for the whole JVM rather than in a database, so
	 * what one caller saves stays visible to every later caller until clear() is called.
	 */
	private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

	private MemoryStore() {
	}

	public static synchronized void clear() {
		DATA.clear();
		EntityTables.clear();
	}

	static Map<Object, DynamicObject> table(String entity) {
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

	/** A primary key as the store keys it: a number as a Long. */
	static Object key(Object pk) {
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

	/**
	 * Saves copies of the objects; ids are given to the objects and entry rows that have none. A new
	 * object gets its creator and create time from the request context when its type has them and
	 * they are empty. An object loaded with some fields only changes those fields.
	 */
	public static synchronized Object[] save(DynamicObject[] objs) {
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			DynamicObject obj = objs[i];
			String entity = obj.getDataEntityType().getName();
			assignIds(obj);
			Object pk = key(obj.getPkValue());
			pks[i] = obj.getPkValue();
			String[] of = EntityTables.ENTRY_ENTITIES.get(entity);
			DynamicObject parent = of == null ? null : table(of[0]).get(key(obj.get(of[2])));
			if (parent != null) {
				// an entry row saved as an entity of its own goes into its parent's entry
				DynamicObject old = parent.copy();
				DynamicObjectCollection rows = parent.getDynamicObjectCollection(of[1]);
				rows.removeIf(row -> key(row.getPkValue()).equals(pk));
				copyValues(obj.copy(), rows.addNew(), of[2]);
				EntityTables.saved(old, parent);
				continue;
			}
			DynamicObject old = table(entity).get(pk);
			if (old == null) {
				stamp(obj);
			}
			DynamicObject saved = old == null || !PARTIAL.containsKey(obj) ? obj.copy() : merge(old, obj.copy(), PARTIAL.get(obj));
			table(entity).put(pk, saved);
			EntityTables.saved(old, saved);
		}
		return pks;
	}

	/** Creator and create time of a new object, when its type has them and they are empty. */
	private static void stamp(DynamicObject obj) {
		DynamicObjectType type = obj.getDataEntityType();
		if (type.getProperty("creator") != null && emptyPk(obj.get("creator"))) {
			long user = kd.bos.context.RequestContext.get().getCurrUserId();
			obj.set(type.getProperty("creator") instanceof DynamicComplexProperty ? "creator_id" : "creator", user);
		}
		if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
			obj.set("createtime", new Date());
		}
	}

	/** Objects loaded with some fields only, with those fields (an entry's: the fields of its rows). */
	private static final Map<DynamicObject, Map<String, Set<String>>> PARTIAL = new java.util.WeakHashMap<>();

	/** The stored object with the selected fields of the saved one; entry rows go by id. */
	private static DynamicObject merge(DynamicObject stored, DynamicObject saved, Map<String, Set<String>> fields) {
		DynamicObject result = stored.copy();
		for (Map.Entry<String, Set<String>> f : fields.entrySet()) {
			Object v = saved.get(f.getKey());
			if (v instanceof DynamicObjectCollection && !f.getValue().contains("")) {
				DynamicObjectCollection rows = result.getDynamicObjectCollection(f.getKey());
				DynamicObjectCollection merged = new DynamicObjectCollection(rows.getDynamicObjectType(), result);
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject r = row;
					for (DynamicObject old : rows) {
						r = key(old.getPkValue()).equals(key(row.getPkValue())) ? old : r;
					}
					for (String name : r == row ? Collections.<String>emptySet() : f.getValue()) {
						r.set(name, row.get(name));
					}
					merged.add(r);
				}
				v = merged;
			}
			result.set(f.getKey(), v);
		}
		return result;
	}

	/**
	 * The object with only the selected fields ("a, b.c, entry.d"): its id, the values of the
	 * fields named, and an entry's rows (their ids and the fields named of them) when a field of it
	 * is selected. No selection (null, "" or "*") keeps the whole object.
	 */
	public static synchronized DynamicObject select(DynamicObject obj, String selectFields) {
		if (obj == null || selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
			return obj;
		}
		Map<String, Set<String>> fields = new LinkedHashMap<>();
		for (String[] f : parseFields(selectFields)) {
			String[] path = f[0].split("\\.");
			fields.computeIfAbsent(path[0], k -> new LinkedHashSet<>()).add(path.length > 1 ? path[1] : "");
		}
		DynamicObject result = new DynamicObject(obj.getDataEntityType(), obj.getPkValue());
		for (Map.Entry<String, Set<String>> f : fields.entrySet()) {
			Object v = obj.get(f.getKey());
			if (v instanceof DynamicObjectCollection && !f.getValue().contains("")) {
				DynamicObjectCollection rows = result.getDynamicObjectCollection(f.getKey());
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject r = rows.addNew();
					r.set(row.getDataEntityType().getPrimaryKeyName(), row.getPkValue());
					for (String name : f.getValue()) {
						r.set(name, row.get(name));
					}
				}
			} else if (v != null || obj.containsProperty(f.getKey())) {
				result.set(f.getKey(), v);
			}
		}
		PARTIAL.put(result, fields);
		return result;
	}

	/**
	 * The stored objects of an entity. An entity that stands for the entry rows of another (see
	 * EntityTables) has those rows, each with its parent's id, and any row saved with no parent.
	 */
	private static Map<Object, DynamicObject> objects(String entity) {
		String[] of = EntityTables.ENTRY_ENTITIES.get(entity);
		if (of == null) {
			return table(entity);
		}
		Map<Object, DynamicObject> rows = new LinkedHashMap<>(table(entity));
		for (DynamicObject parent : table(of[0]).values()) {
			for (DynamicObject row : parent.getDynamicObjectCollection(of[1])) {
				DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
				copyValues(row, obj, of[2]);
				obj.set(of[2], parent.getPkValue());
				rows.put(key(row.getPkValue()), obj);
			}
		}
		return rows;
	}

	/** Copies the values one object holds onto another, but for the named field. */
	private static void copyValues(DynamicObject from, DynamicObject to, String but) {
		for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
			if (!p.getName().equals(but) && from.get(p.getName()) != null) {
				to.set(p.getName(), from.get(p.getName()));
			}
		}
	}

	public static synchronized DynamicObject loadById(String entity, Object pk) {
		DynamicObject obj = pk == null ? null : objects(entity).get(key(pk));
		if (obj == null && pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
			obj = objects(entity).get(Long.valueOf((String) pk)); // a long id given as text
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
		for (DynamicObject obj : objects(entity).values()) {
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
		List<DynamicObject> gone = new ArrayList<>();
		for (DynamicObject obj : objects(entity).values()) {
			if (matches(obj, filters)) {
				gone.add(obj);
			}
		}
		String[] of = EntityTables.ENTRY_ENTITIES.get(entity);
		for (DynamicObject obj : gone) {
			DynamicObject parent = of == null ? null : table(of[0]).get(key(obj.get(of[2])));
			if (parent != null) {
				// an entry row deleted as an entity of its own leaves its parent's entry
				DynamicObject old = parent.copy();
				parent.getDynamicObjectCollection(of[1]).removeIf(row -> key(row.getPkValue()).equals(key(obj.getPkValue())));
				EntityTables.saved(old, parent);
			} else {
				t.remove(key(obj.getPkValue()));
				EntityTables.deleted(obj);
			}
		}
		return gone.size();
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

	private static final Pattern ALIASED = Pattern.compile("(?is)^(.*?(?:[\\w.']|\\)))\\s+(?:as\\s+)?([\\w.]+)$");

	/**
	 * Splits "a, b as c, case when d is null then 0 else d end e" into {path or expression, alias}
	 * pairs, at the commas outside quotes and parentheses.
	 */
	public static List<String[]> parseFields(String selectFields) {
		List<String[]> fields = new ArrayList<>();
		int depth = 0;
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i <= selectFields.length(); i++) {
			char c = i < selectFields.length() ? selectFields.charAt(i) : ',';
			quoted ^= c == '\'';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c != ',' || (i < selectFields.length() && (quoted || depth != 0))) {
				continue;
			}
			String f = selectFields.substring(start, i).trim();
			start = i + 1;
			if (f.isEmpty()) {
				continue;
			}
			// "x as alias", or "x alias" after a path, a literal, a closing parenthesis or "end"
			java.util.regex.Matcher m = ALIASED.matcher(f);
			boolean aliased = m.matches() && !m.group(2).matches("(?i)end|null");
			fields.add(aliased ? new String[] { m.group(1).trim(), m.group(2) } : new String[] { f, f });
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
		List<String> exprs = new ArrayList<>();
		Set<String> exprPaths = new LinkedHashSet<>();
		for (String[] f : fields) {
			paths.addAll(QueryServiceHelper.pathsOf(f[0]));
			if (!QueryServiceHelper.isPath(f[0])) {
				exprs.add(f[0]);
				exprPaths.addAll(QueryServiceHelper.pathsOf(f[0]));
			}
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
		for (DynamicObject obj : objects(entity).values()) {
			ctxs.addAll(expand(obj, filters, paths.toArray(new String[0])));
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sort(ctxs, orderBy, (c, f) -> resolve(c.root, c.rows, f));
		}
		List<Object[]> result = new ArrayList<>();
		List<Object[]> exprInputs = new ArrayList<>();
		List<String> names = new ArrayList<>(exprPaths);
		for (Ctx c : ctxs) {
			if (top > 0 && result.size() >= top) {
				break;
			}
			Object[] row = new Object[fields.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = QueryServiceHelper.isPath(fields.get(i)[0]) ? resolve(c.root, c.rows, fields.get(i)[0]) : null;
			}
			result.add(row);
			Object[] input = new Object[names.size()];
			for (int i = 0; i < input.length; i++) {
				input[i] = resolve(c.root, c.rows, names.get(i));
			}
			exprInputs.add(input);
		}
		if (!exprs.isEmpty() && !result.isEmpty()) {
			// select expressions are evaluated by the algo engine on the values of the paths they read
			List<Object[]> values = QueryServiceHelper.evaluate(exprs, names, exprInputs);
			for (int r = 0; r < result.size(); r++) {
				for (int i = 0, e = 0; i < fields.size(); i++) {
					if (!QueryServiceHelper.isPath(fields.get(i)[0])) {
						result.get(r)[i] = values.get(r)[e++];
					}
				}
			}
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
		boolean r = "join sql".equals(f.getCP()) ? joined(c.root, f)
				: compare(resolve(c.root, c.rows, f.getProperty()), f.getCP(), f.getValue());
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			boolean n = test(c, nest.getFilter());
			r = "and".equals(nest.getOp()) ? r && n : r || n;
		}
		return r;
	}

	/**
	 * A join filter (QFilter.joinSQL, property "alias joinSql"): the object passes when its row of
	 * the entity's table, named by the alias and joined so, is found on the DB.
	 */
	private static boolean joined(DynamicObject obj, QFilter f) {
		String alias = f.getProperty().trim().split("\\s+")[0];
		String table = EntityTables.tableOf(obj.getDataEntityType().getName());
		if (table == null) {
			throw new IllegalArgumentException("no table of " + obj.getDataEntityType().getName() + " to join");
		}
		List<Object> params = QFilter.valueList(f.getValue());
		params.add(obj.getPkValue());
		// Each tested object runs this join as a separate statement on the fixed scm route,
		// whatever the entity, unlike the host, whose query carries the join filter in its own
		// SQL; the joined table must therefore exist on a real database even though the entity's
		// rows are held in memory.
		return DB.query(kd.bos.db.DBRoute.of("scm"), "SELECT 1 FROM " + table + " " + f.getProperty() + " WHERE "
				+ alias + ".FID = ?", params.toArray(), java.sql.ResultSet::next);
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
