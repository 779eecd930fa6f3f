// Stand-in for the host platform's UserServiceHelper: the current user is the one the caller set
// in RequestContext.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
	/** The departments of a user: the "dpt" of the entry rows of the user (bos_user) in the store. */
	public static java.util.List<Long> getAllDepartmentByUserId(long userId) {
		java.util.List<Long> depts = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bos_user",
				"entryentity.dpt as dpt", new kd.bos.orm.query.QFilter("id", "=", userId).toArray())) {
			if (row.getLong("dpt") != 0L) {
				depts.add(row.getLong("dpt"));
			}
		}
		return depts;
	}

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
