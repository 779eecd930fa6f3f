// Stand-in for the host platform's PermissionService, answered from the user's grants in the store
// (see PermissionServiceHelper). checkPermissionBatch gives back the records the user may not
// handle; checkPermission gives 1 when permitted, else 0 (dimension DIM_NULL or dimId 0: permitted
// when the user has the grant in any org).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionService {
	public List<CheckDimObjParam> checkPermissionBatch(long userId, String appId, String entityNum,
			String permItemId, List<CheckDimObjParam> params) {
		List<CheckDimObjParam> refused = new ArrayList<>();
		for (CheckDimObjParam param : params) {
			if (PermissionServiceHelper.checkPermission(userId, param.getDimensionOrg(), appId, entityNum,
					permItemId) != 1) {
				refused.add(param);
			}
		}
		return refused;
	}

	public int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum,
			String permItemId) {
		if ("DIM_NULL".equals(dimType) || dimId == 0L) {
			HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
			return orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty() ? 1 : 0;
		}
		return PermissionServiceHelper.checkPermission(userId, dimId, appId, entityNum, permItemId);
	}
}
