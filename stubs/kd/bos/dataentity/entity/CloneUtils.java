// Stand-in for the host platform's CloneUtils: copies a data object, its entries included; with
// clearPrimaryKeyValue the copy and its entry rows lose their ids, so a save stores it as new.
package kd.bos.dataentity.entity;

public class CloneUtils {
	private final boolean clearPrimaryKeyValue;

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(DynamicObject obj) {
		DynamicObject copy = obj.copy();
		if (clearPrimaryKeyValue) {
			clearPk(copy);
		}
		return copy;
	}

	private static void clearPk(DynamicObject obj) {
		obj.set(obj.getDataEntityType().getPrimaryKeyName(), null);
		for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = obj.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					clearPk(row);
				}
			}
		}
	}
}
