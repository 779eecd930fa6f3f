// Stand-in for the host platform's CloseCallBack: which plug-in is told, under which action id,
// when an opened form closes; the stand-in keeps the plug-in.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {
	private static final long serialVersionUID = 1L;
	private final transient IFormPlugin plugin;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
