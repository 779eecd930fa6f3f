// Stand-in for the host platform's SubEntryProp: an entry whose rows hang under the rows of
// another entry; its parent is that entry's row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends DynamicCollectionProperty {
	public SubEntryProp() {
	}

	public SubEntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
