// Stand-in for the host platform's SubEntryProp: an entry whose rows hang under the rows of
// another entry; its parent is that entry's row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class SubEntryProp extends DynamicCollectionProperty {
}
