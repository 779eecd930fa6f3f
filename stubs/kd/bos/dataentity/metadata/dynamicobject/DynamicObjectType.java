// Stand-in for the host platform's DynamicObjectType. A type may be declared (properties added by
// the caller) or schemaless: DynamicObject.set adds a property for each new name it is given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private String primaryKeyName = "id";

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** Every property of a type is a DynamicProperty (see registerProperty). */
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	/** Declares a property; a type with declared properties is a declared type. */
	public void registerProperty(DynamicProperty property) {
		declared = true;
		add(property);
	}

	private boolean declared;

	private void add(DynamicProperty property) {
		IDataEntityProperty old = properties.get(property.getName());
		if (old != null) {
			properties.remove(old);
		}
		property.setParent(this);
		properties.add(property);
		if (property instanceof DynamicCollectionProperty
				&& ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() != null) {
			((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().parent = this;
		}
	}

	private IDataEntityType parent;
	private kd.bos.dataentity.entity.LocaleString displayName;

	/** The type holding this one as an entry (set when the entry property is registered). */
	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	/** The display name (host data); by default the name. */
	@Override
	public kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
	}

	public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
		this.displayName = displayName;
	}

	/** Adds a property for a name first met in a set, typed by the value it is given. */
	public IDataEntityProperty addPropertyFor(String propName, Object value) {
		DynamicProperty p;
		if (value instanceof DynamicObjectCollection) {
			p = new DynamicCollectionProperty(propName, ((DynamicObjectCollection) value).getDynamicObjectType());
		} else if (value instanceof DynamicObject) {
			p = new DynamicComplexProperty(propName, ((DynamicObject) value).getDynamicObjectType());
		} else {
			p = new DynamicProperty(propName, value == null ? Object.class : value.getClass());
		}
		add(p);
		return p;
	}

	/**
	 * What a property reads before it is set: a field its kind's default (see DynamicProperty); the
	 * primary key of a declared type 0 until the object is saved; anything else null.
	 */
	public Object getDefaultValue(String propName) {
		DynamicProperty p = getProperty(propName);
		Object v = p == null ? null : p.getDefaultValue();
		return v == null && declared && propName.equalsIgnoreCase(primaryKeyName) ? (Object) 0L : v;
	}

	public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
		IDataEntityProperty pk = properties.get(primaryKeyName);
		return pk instanceof kd.bos.dataentity.metadata.ISimpleProperty ? (kd.bos.dataentity.metadata.ISimpleProperty) pk
				: new DynamicProperty(primaryKeyName, Long.class);
	}

	private String alias;

	/** The table of the entity (host data; null when not declared). */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	@Override
	public String toString() {
		return name;
	}
}
