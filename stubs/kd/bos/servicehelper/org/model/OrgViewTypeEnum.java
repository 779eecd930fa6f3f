// Stand-in for the host platform's OrgViewTypeEnum: the org views (functions) by number.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	IS_ORGUNIT("01"), IS_PURCHASE("02"), IS_INVENTORY("05"), IS_ACCOUNTING("10"), IS_QC("11");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
