// Stand-in for the host platform's QFilter: a condition "property op value" with and/or nests,
// evaluated left to right. toString() gives an expression that the stand-in DataSet.filter accepts;
// toSerializedString()/fromSerializedString() carry it as JSON. The stand-in store evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter(String property, String cp) {
		this(property, cp, null);
	}

	/**
	 * A condition given as raw SQL joined to the entity's table, which the SQL names by the given
	 * alias. Its property is "alias joinSql"; the stand-in store runs it on the DB.
	 */
	public static QFilter joinSQL(String entityName, String joinSql, Object... params) {
		return new QFilter(entityName + " " + joinSql, "join sql", params);
	}

	/**
	 * A condition written as text, "left op right": a field path or literal, a compare operator and
	 * a literal ('text', a number) or "?" for the next parameter.
	 */
	public static QFilter of(String expression, Object... params) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?is)^\\s*(\\S+)\\s*(!=|<>|>=|<=|=|>|<|not like|like)\\s*(.+?)\\s*$").matcher(expression);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported filter expression " + expression);
		}
		String right = m.group(3);
		Object value = "?".equals(right) ? params[0]
				: right.startsWith("'") ? right.substring(1, right.length() - 1).replace("''", "'")
						: new java.math.BigDecimal(right);
		return new QFilter(m.group(1), m.group(2), value);
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, QCP.is_null);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** Renames the property this condition tests (its nests keep theirs). */
	public void __setProperty(String property) {
		this.property = property;
	}

	/** One nest of a filter: how it joins ("and" or "or") and the nested filter. */
	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}

	/** The nests, applied left to right; the stand-in keeps no other nests than its own. */
	public List<QFilterNest> getNests(boolean includeChildren) {
		return new ArrayList<>(nests);
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public QFilter copy() {
		return fromSerializedString(toSerializedString());
	}

	/** Values of "in" as a list (a collection, an array or a single value). */
	public static List<Object> valueList(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static String literal(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null) {
			return "null";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	private String selfString() {
		if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
			return property + " " + cp;
		}
		if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
			StringBuilder sb = new StringBuilder();
			for (Object v : valueList(value)) {
				sb.append(sb.length() > 0 ? "," : "").append(literal(v));
			}
			return property + " " + cp + " (" + sb + ")";
		}
		return property + " " + cp + " " + literal(value);
	}

	@Override
	public String toString() {
		String s = selfString();
		for (QFilterNest nest : nests) {
			s = "(" + s + " " + nest.getOp() + " " + nest.getFilter() + ")";
		}
		return nests.isEmpty() ? "(" + s + ")" : s;
	}

	public String toSerializedString() {
		return toJson().toJSONString();
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.put("p", property);
		o.put("cp", cp);
		Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		if (v instanceof Date) {
			o.put("date", ((Date) v).getTime());
		} else if (v != null && (v instanceof Collection || v.getClass().isArray())) {
			o.put("list", valueList(v));
		} else {
			o.put("v", v);
		}
		JSONArray arr = new JSONArray();
		for (QFilterNest nest : nests) {
			JSONObject n = nest.getFilter().toJson();
			n.put("op", nest.getOp());
			arr.add(n);
		}
		o.put("nests", arr);
		return o;
	}

	public static QFilter fromSerializedString(String s) {
		return fromJson(JSON.parseObject(s));
	}

	private static QFilter fromJson(JSONObject o) {
		Object v = o.get("v");
		if (o.containsKey("date")) {
			v = new Date(o.getLongValue("date"));
		} else if (o.containsKey("list")) {
			v = new ArrayList<Object>(o.getJSONArray("list"));
		}
		QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
		JSONArray arr = o.getJSONArray("nests");
		for (int i = 0; arr != null && i < arr.size(); i++) {
			JSONObject n = arr.getJSONObject(i);
			f.nests.add(new QFilterNest(n.getString("op"), fromJson(n)));
		}
		return f;
	}
}
