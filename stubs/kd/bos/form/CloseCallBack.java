// Stand-in for the host platform's CloseCallBack: which plug-in is told, under which action id,
// when an opened form closes.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private String actionId;
	private transient IFormPlugin plugin;

	public CloseCallBack() {
	}

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
