// Stand-in for the host platform's BindingContext: an object (with its type and row index) a
// control is bound to.
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BindingContext {
	private final IDataEntityType entityType;
	private final Object dataEntity;
	private final int rowIndex;

	public BindingContext(IDataEntityType entityType, Object dataEntity, int rowIndex) {
		this.entityType = entityType;
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
	}

	public BindingContext(Object dataEntity) {
		this(null, dataEntity, 0);
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
