// Stand-in for the host platform's BasedataPropEdit: the editor of a field that shows a property
// of a basedata field (read-only, follows the basedata).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataPropEdit extends FieldEdit {
	public BasedataPropEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}
}
