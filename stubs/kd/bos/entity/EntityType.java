// Stand-in for the host platform's EntityType: a declared entity (a bill header or an entry);
// getFields gives its own fields, entries left out.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}
}
