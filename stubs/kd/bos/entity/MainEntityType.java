// Stand-in for the host platform's MainEntityType: the type of a bill or basedata entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	public MainEntityType(String name) {
		super(name);
	}
}
