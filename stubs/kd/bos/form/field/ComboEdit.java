// Stand-in for the host platform's ComboEdit: the editor of a combo field, with its items.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems;

	public ComboEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}
}
