// Stand-in for the host platform's OrgRelationParam: the question asked of the org relation service
// (an org, the view types on each side, and which side the org is on: "fromorg" or "toorg").
package kd.bos.org.model;

import java.io.Serializable;

public class OrgRelationParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long orgId;
	private String fromViewType;
	private String toViewType;
	private String directViewType;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getFromViewType() {
		return fromViewType;
	}

	public void setFromViewType(String fromViewType) {
		this.fromViewType = fromViewType;
	}

	public String getToViewType() {
		return toViewType;
	}

	public void setToViewType(String toViewType) {
		this.toViewType = toViewType;
	}

	public String getDirectViewType() {
		return directViewType;
	}

	public void setDirectViewType(String directViewType) {
		this.directViewType = directViewType;
	}

	private boolean includeSelf;

	public boolean isIncludeSelf() {
		return includeSelf;
	}

	public void setIncludeSelf(boolean includeSelf) {
		this.includeSelf = includeSelf;
	}
}
