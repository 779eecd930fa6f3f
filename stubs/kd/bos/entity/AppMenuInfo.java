// Stand-in for the host platform's AppMenuInfo: one menu node of an app (host data: the "menus"
// entry rows of entity bos_app, with id and formid).
package kd.bos.entity;

public class AppMenuInfo {
	private final String id;
	private final String formId;

	public AppMenuInfo(String id, String formId) {
		this.id = id;
		this.formId = formId;
	}

	public String getId() {
		return id;
	}

	public String getFormId() {
		return formId;
	}
}
