// Stand-in for the host platform's DynamicComplexProperty: a property holding one DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
	private DynamicObjectType complexType;

	public DynamicComplexProperty() {
	}

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name, DynamicObject.class);
		this.complexType = complexType;
	}

	public DynamicObjectType getComplexType() {
		return complexType;
	}
}
