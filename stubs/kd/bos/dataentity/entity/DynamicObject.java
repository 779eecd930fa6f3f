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
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	/** An object of the type holding only its primary key, as a reference to the stored object. */
	public DynamicObject(DynamicObjectType type, Object pk) {
		this(type);
		set(type.getPrimaryKeyName(), pk);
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
		int dot = name.indexOf('.');
		if (dot > 0 && !values.containsKey(k)) {
			// a dotted path reads through the basedata object held in its first part
			Object ref = get(name.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
		}
		if (!values.containsKey(k) && name.endsWith("_id")) {
			Object ref = values.get(key(name.substring(0, name.length() - 3)));
			if (ref instanceof DynamicObject) {
				return ((DynamicObject) ref).getPkValue();
			}
		}
		if (!values.containsKey(k) && type.getProperty(k) instanceof DynamicCollectionProperty) {
			// an entry the type declares reads as its rows, empty until rows are added
			DynamicObjectCollection rows = newRows(k);
			values.put(k, rows);
			return rows;
		}
		// a field never set reads its declared default (see DynamicObjectType.getDefaultValue)
		return values.containsKey(k) ? values.get(k) : type.getDefaultValue(k);
	}

	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public void set(String name, Object value) {
		String k = key(name);
		IDataEntityProperty ref = name.endsWith("_id") && !values.containsKey(k) && type.getProperty(k) == null
				? type.getProperty(name.substring(0, name.length() - 3))
				: null;
		if (ref instanceof DynamicComplexProperty) {
			// "x_id" of a basedata field x: x becomes an object holding only that id until its
			// reference is loaded (BusinessDataServiceHelper.loadRefence)
			DynamicObject old = getDynamicObject(ref.getName());
			if (value == null || "".equals(value) || Long.valueOf(0L).equals(value)) {
				values.put(ref.getName(), null);
			} else if (old == null || !value.equals(old.getPkValue())) {
				DynamicObjectType refType = ((DynamicComplexProperty) ref).getComplexType();
				values.put(ref.getName(),
						new DynamicObject(refType != null ? refType : new DynamicObjectType(ref.getName()), value));
			}
			return;
		}
		if (value != null && !(value instanceof String) && type.getProperty(k) instanceof kd.bos.entity.property.TextProp) {
			value = value.toString(); // a declared text field keeps its value as text
		}
		if (type.getProperty(k) == null) {
			type.addPropertyFor(k, value);
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(k, value);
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

	/** The change state against the saved copy in the store (see DataEntityState). */
	public DataEntityState getDataEntityState() {
		return new DataEntityState(this);
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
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
		DynamicObjectCollection rows = newRows(name);
		set(name, rows);
		return rows;
	}

	/** Empty rows of an entry: of the row type its property declares, else of a schemaless type. */
	private DynamicObjectCollection newRows(String name) {
		IDataEntityProperty p = type.getProperty(name);
		DynamicObjectType itemType = p instanceof DynamicCollectionProperty
				? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
				: null;
		return new DynamicObjectCollection(itemType != null ? itemType : new DynamicObjectType(name), this);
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
