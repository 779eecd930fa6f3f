// Stand-in for the host platform's AppParam: which app parameters to read (app, org view type,
// one org or several orgs).
package kd.bos.entity.param;

import java.util.List;

public class AppParam {
	private String appId;
	private String viewType;
	private Long orgId;
	private List<Long> orgIds;

	public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
		this.appId = appId;
		this.viewType = viewType;
		this.orgId = orgId;
	}

	public AppParam(String formId, String appId, String viewType, List<Long> orgIds, Long actBookId, Long accountId) {
		this.appId = appId;
		this.viewType = viewType;
		this.orgIds = orgIds;
	}

	public String getAppId() {
		return appId;
	}

	public String getViewType() {
		return viewType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}
}
