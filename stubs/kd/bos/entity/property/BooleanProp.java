// Stand-in for the host platform's BooleanProp: a check box field; never set, it reads false.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
	public BooleanProp(String name) {
		super(name, Boolean.class);
	}

	@Override
	public Object getDefaultValue() {
		return Boolean.FALSE;
	}
}
