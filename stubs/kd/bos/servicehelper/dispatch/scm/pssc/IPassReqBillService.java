// Stand-in for the requirement-bill service of the maker's purchase app, reached through
// DispatchServiceHelper: for requirement entries (pm_requirapplybill, entry billentry) it gives
// their requirement kind (billentry.reqkind) and the class type of their material's purchase
// category (billentry.material.classtype), by entry id.
package kd.bos.servicehelper.dispatch.scm.pssc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPassReqBillService {
	public Map<Long, Map<String, String>> queryReqStrategyInfo(Set<Long> entryIds) {
		Map<Long, Map<String, String>> result = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("pm_requirapplybill",
				"billentry.id id, billentry.reqkind reqkind, billentry.material.classtype classtype",
				new QFilter("billentry.id", "in", entryIds).toArray())) {
			Map<String, String> info = new HashMap<>();
			info.put("reqKind", row.getString("reqkind"));
			info.put("classType", row.getString("classtype"));
			result.put(row.getLong("id"), info);
		}
		return result;
	}
}
