// Stand-in for the host platform's OrgUnitServiceHelper: orgs from the store (entity bos_org, with
// the numbers of the views an org belongs to in "views", e.g. "01,05").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnable) {
		QFilter fs = new QFilter("views", "like", "%" + viewNumber + "%");
		if (onlyEnable) {
			fs.and("enable", "=", true);
		}
		List<Long> ids = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", fs.toArray())) {
			ids.add(org.getLong("id"));
		}
		return ids;
	}
}
