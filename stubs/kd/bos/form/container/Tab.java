// Stand-in for the host platform's Tab: a tab container (the stand-in shows no tab pages).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
	public Tab(String key) {
		super(key);
	}

	public void activeTab(String tabKey) {
	}
}
