// Stand-in for the host platform's BasedataEdit: the editor of a basedata field (F7).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEdit extends FieldEdit {
	public BasedataEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}

	/** Whether rows picked in the F7 list fill several rows at once (the stand-in has no F7 list). */
	public void setF7BatchFill(boolean f7BatchFill) {
	}
}
