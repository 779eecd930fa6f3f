// Stand-in for the host platform's FormViewPluginProxy: the service of a form view that holds its
// plug-ins.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
	private final List<IFormPlugin> plugIns;

	public FormViewPluginProxy(List<IFormPlugin> plugIns) {
		this.plugIns = plugIns;
	}

	public List<IFormPlugin> getPlugIns() {
		return plugIns;
	}
}
