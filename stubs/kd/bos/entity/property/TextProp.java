// Stand-in for the host platform's TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
	public TextProp(String name) {
		super(name, String.class);
	}

	/** A text field never set reads empty text. */
	@Override
	public Object getDefaultValue() {
		return "";
	}
}
