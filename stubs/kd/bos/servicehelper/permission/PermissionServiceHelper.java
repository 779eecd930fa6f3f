// Stand-in for the host platform's PermissionServiceHelper. Users' permissions are host data in
// the store: entity perm_userperm, one row per grant with userid, orgid, and optionally appid,
// entity and permitem (an empty one grants for any); a row with allorg true grants in every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	private static QFilter grant(long userId, String appId, String entityNum, String permItemId) {
		QFilter filter = new QFilter("userid", "=", userId);
		if (appId != null) {
			filter.and(new QFilter("appid", "=", appId).or("appid", "is null", null));
		}
		if (entityNum != null) {
			filter.and(new QFilter("entity", "=", entityNum).or("entity", "is null", null));
		}
		if (permItemId != null) {
			filter.and(new QFilter("permitem", "=", permItemId).or("permitem", "is null", null));
		}
		return filter;
	}

	private static HasPermOrgResult permOrgs(QFilter grant) {
		boolean allOrg = false;
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "orgid,allorg", grant.toArray())) {
			allOrg |= row.getBoolean("allorg");
			if (row.getLong("orgid") != 0L && !orgIds.contains(row.getLong("orgid"))) {
				orgIds.add(row.getLong("orgid"));
			}
		}
		return new HasPermOrgResult(allOrg, orgIds);
	}

	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
		return permOrgs(grant(userId, appId, entityNum, permItemId));
	}

	public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		return permOrgs(grant(userId, appId, entityNum, permItemId));
	}

	public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
		return permOrgs(grant(userId, null, null, null));
	}

	/** 1 when the user has the permission in the org, else 0. */
	public static int checkPermission(long userId, Long orgId, String appId, String entityNum, String permItemId) {
		HasPermOrgResult result = permOrgs(grant(userId, appId, entityNum, permItemId));
		return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
	}
}
