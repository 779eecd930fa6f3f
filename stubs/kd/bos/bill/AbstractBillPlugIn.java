// Stand-in for the host platform's AbstractBillPlugIn: the base of bill form plug-ins; the host
// gives it the view it serves.
package kd.bos.bill;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

public abstract class AbstractBillPlugIn implements IFormPlugin {
	private IFormView view;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
