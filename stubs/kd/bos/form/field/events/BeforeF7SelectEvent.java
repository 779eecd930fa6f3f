// Stand-in for the host platform's BeforeF7SelectEvent: an F7 lookup about to open from a field
// editor (source) on an entry row; the handler may filter its list or cancel it.
package kd.bos.form.field.events;

import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent {
	private final Object source;
	private final ListShowParameter formShowParameter;
	private final int row;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter, int row) {
		this.source = source;
		this.formShowParameter = formShowParameter;
		this.row = row;
	}

	public Object getSource() {
		return source;
	}

	/** The field whose F7 opens (the property of the field editor that is the source). */
	public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
		return source instanceof kd.bos.form.field.FieldEdit ? ((kd.bos.form.field.FieldEdit) source).getProperty()
				: null;
	}

	public ListShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public int getRow() {
		return row;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
