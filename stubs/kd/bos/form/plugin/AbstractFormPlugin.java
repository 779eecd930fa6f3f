// Stand-in for the host platform's AbstractFormPlugin: the base of form plug-ins; the host gives it
// the view it serves.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public abstract class AbstractFormPlugin implements IFormPlugin {
	private IFormView view;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}
}
