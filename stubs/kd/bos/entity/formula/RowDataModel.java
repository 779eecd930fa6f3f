// Stand-in for the host platform's RowDataModel: reads and writes fields by key relative to one
// row of a bill (the row context). A key is looked up on the row, then on the rows that hold it up
// to the header; a leading entity name is skipped, dotted keys go through basedata, and a key
// that reaches an entry gives that entry's rows.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
	private DynamicObject rowContext;

	/** A model of rows of the entity (entry) entityName of the bill type mainType. */
	public RowDataModel(String entityName, MainEntityType mainType) {
	}

	public static DynamicProperty findProperty(MainEntityType mainType, String key) {
		IDataEntityProperty p = mainType.findProperty(key);
		if (p == null && key.indexOf('.') > 0) {
			// a full path "entry.field" names the field of that entry
			IDataEntityProperty entry = mainType.findProperty(key.substring(0, key.lastIndexOf('.')));
			p = entry instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
					? ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) entry)
							.getDynamicCollectionItemPropertyType().getProperty(key.substring(key.lastIndexOf('.') + 1))
					: null;
		}
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	public void setRowContext(DynamicObject rowContext) {
		this.rowContext = rowContext;
	}

	public Object getValue(String key) {
		String[] segs = key.split("\\.");
		int start = segs.length > 1 ? 1 : 0;
		DynamicObject owner = owner(segs);
		if (owner == null) {
			return null;
		}
		Object v = owner;
		for (int i = owner.containsProperty(segs[0]) ? 0 : start; i < segs.length; i++) {
			if (!(v instanceof DynamicObject)) {
				return v instanceof DynamicObjectCollection ? v : null;
			}
			v = ((DynamicObject) v).get(segs[i]);
		}
		return v;
	}

	public void setValue(String key, Object value) {
		String[] segs = key.split("\\.");
		DynamicObject owner = owner(new String[] { segs[segs.length - 1] });
		(owner == null ? rowContext : owner).set(segs[segs.length - 1], value);
	}

	/** The row context or the row above it that holds the key's first part or is named by it. */
	private DynamicObject owner(String[] segs) {
		for (DynamicObject o = rowContext; o != null; o = o.getParent() instanceof DynamicObject
				? (DynamicObject) o.getParent() : null) {
			if (o.containsProperty(segs[0])
					|| (segs.length > 1 && segs[0].equalsIgnoreCase(o.getDataEntityType().getName()))) {
				return o;
			}
		}
		return null;
	}
}
