// Stand-in for the host platform's DynamicProperty: a simple property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty,
		kd.bos.entity.property.IFieldHandle {
	private boolean copyable = true;

	/** Whether a copied row takes this field's value (host data; by default it does); never the primary key. */
	@Override
	public boolean isCopyable() {
		return copyable && !(parent instanceof DynamicObjectType
				&& name.equalsIgnoreCase(((DynamicObjectType) parent).getPrimaryKeyName()));
	}

	public void setCopyable(boolean copyable) {
		this.copyable = copyable;
	}

	private String name;
	private Class<?> propertyType;
	private IDataEntityType parent;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType == null ? Object.class : propertyType;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	/** What the field reads before it is set: none; the field kinds give theirs (0, "", false). */
	public Object getDefaultValue() {
		return null;
	}

	private kd.bos.dataentity.entity.LocaleString displayName;

	/** The display name (host data); by default the name. */
	public kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
	}

	public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return name;
	}

	private boolean mustInput;

	/** Whether the field must be filled in, as the entity's metadata declares. */
	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
