// Stand-in for the host platform's BindingContext: an object (with its type and row index) a
// control is bound to; the stand-in keeps the object.
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BindingContext {
	private final Object dataEntity;

	public BindingContext(IDataEntityType entityType, Object dataEntity, int rowIndex) {
		this.dataEntity = dataEntity;
	}

	public Object getDataEntity() {
		return dataEntity;
	}
}
