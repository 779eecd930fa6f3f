// Stand-in for the host platform's Tab: a tab container; the active tab page is kept.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
	private String activeTabKey;

	public Tab(String key) {
		super(key);
	}

	public void activeTab(String tabKey) {
		this.activeTabKey = tabKey;
	}

	public String getActiveTabKey() {
		return activeTabKey;
	}
}
