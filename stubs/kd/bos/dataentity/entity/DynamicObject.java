// Stand-in for the host platform's DynamicObject: a property bag with a type. A basedata field holds
// a DynamicObject, an entry a DynamicObjectCollection; "x_id" reads the id of the object in "x".
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	private String key(String name) {
		if (values.containsKey(name)) {
			return name;
		}
		for (String k : values.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		IDataEntityProperty p = type.getProperty(name);
		return p != null ? p.getName() : name;
	}

	public Object get(String name) {
		String k = key(name);
		if (!values.containsKey(k) && name.endsWith("_id")) {
			Object ref = values.get(key(name.substring(0, name.length() - 3)));
			if (ref instanceof DynamicObject) {
				return ((DynamicObject) ref).getPkValue();
			}
		}
		return values.get(k);
	}

	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public void set(String name, Object value) {
		String k = key(name);
		if (type.getProperty(k) == null) {
			type.addPropertyFor(k, value);
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(k, value);
	}

	public void set(int index, Object value) {
		set(type.getProperties().get(index).getName(), value);
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(key(name)) || type.getProperty(name) != null;
	}

	public Object getPkValue() {
		return get(type.getPrimaryKeyName());
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || "".equals(v)) {
			return 0L;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v == null || "".equals(v)) {
			return BigDecimal.ZERO;
		}
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		IDataEntityProperty p = type.getProperty(name);
		DynamicObjectType itemType = p instanceof DynamicCollectionProperty
				? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
				: null;
		DynamicObjectCollection rows = new DynamicObjectCollection(
				itemType != null ? itemType : new DynamicObjectType(name), this);
		set(name, rows);
		return rows;
	}

	/** A deep copy: entries and referenced objects are copied too. */
	public DynamicObject copy() {
		DynamicObject c = new DynamicObject(type);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection src = (DynamicObjectCollection) v;
				DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
				for (DynamicObject row : src) {
					rows.add(row.copy());
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).copy();
			}
			c.values.put(e.getKey(), v);
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).setParent(c);
			}
		}
		return c;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
