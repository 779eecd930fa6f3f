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

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public void registerProperty(DynamicProperty property) {
		IDataEntityProperty old = properties.get(property.getName());
		if (old != null) {
			properties.remove(old);
		}
		property.setParent(this);
		properties.add(property);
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
		registerProperty(p);
		return p;
	}

	@Override
	public IDataEntityProperty getPrimaryKey() {
		IDataEntityProperty pk = properties.get(primaryKeyName);
		return pk != null ? pk : new DynamicProperty(primaryKeyName, Long.class);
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
