// Stand-in for the host platform's ListShowParameter: a list (for instance an F7 lookup) to open,
// on the entity billFormId, with its filter parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
