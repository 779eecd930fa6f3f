// Stand-in for the host platform's OrmUtils: clones a data entity (entries included).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
	/**
	 * A deep copy of the entity. clearPrimaryKeyValue empties the ids of the copy and of its entry
	 * rows, so that it saves as a new object (referenced basedata keep their ids).
	 */
	public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone((DynamicObject) dataEntity);
	}

	/** As above, the copy taking the given type. */
	public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty,
			boolean clearPrimaryKeyValue) {
		DynamicObject src = (DynamicObject) clone(dataEntity, onlyDbProperty, clearPrimaryKeyValue);
		DynamicObject copy = new DynamicObject((DynamicObjectType) type);
		for (kd.bos.dataentity.metadata.IDataEntityProperty p : src.getDataEntityType().getProperties()) {
			copy.set(p.getName(), src.get(p.getName()));
		}
		return copy;
	}
}
