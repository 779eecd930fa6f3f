// Stand-in for the host platform's FieldEdit: the editor of one field of a form.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private final IDataEntityProperty property;
	private boolean mustInput;

	public FieldEdit(String key, IDataEntityProperty property) {
		super(key);
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
