// Stand-in for the host platform's IDataEntityProperty: one named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	Object getValue(Object dataEntity);

	/** The display name; by default the name. */
	default kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return new kd.bos.dataentity.entity.LocaleString(getName());
	}
}
