// Stand-in for the host platform's LongProp: a long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
	public LongProp(String name) {
		super(name, Long.class);
	}

	/** A long field never set reads 0. */
	@Override
	public Object getDefaultValue() {
		return 0L;
	}
}
