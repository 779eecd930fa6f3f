// Stand-in for the host platform's ItemClassTypeProp: a text field naming the entity of a
// multi-type basedata field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {
}
