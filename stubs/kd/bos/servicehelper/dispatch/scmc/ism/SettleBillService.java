// Stand-in for the inter-org settlement app's SettleBillService (reached through
// DispatchServiceHelper): answers from the settlement records in the store (ism_settlerecord: bill
// entity "billentity", bill id "billid", "status" success or fail; the latest record counts).
package kd.bos.servicehelper.dispatch.scmc.ism;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleBillService {
	/** Bill ids by form in; "nosettle" (no record) and "settlefail" (latest failed) bill ids out. */
	public Map<String, Set<Long>> validateSettle(Map<String, Set<Long>> billIds) {
		Map<String, Set<Long>> result = new HashMap<>();
		result.put("nosettle", new HashSet<>());
		result.put("settlefail", new HashSet<>());
		for (Map.Entry<String, Set<Long>> e : billIds.entrySet()) {
			QFilter filter = new QFilter("billentity", "=", e.getKey()).and("billid", "in", e.getValue());
			Map<Long, String> latest = new HashMap<>();
			for (DynamicObject rec : QueryServiceHelper.query("ism_settlerecord", "billid, status", filter.toArray(),
					"id asc")) {
				latest.put(rec.getLong("billid"), rec.getString("status"));
			}
			for (Long id : e.getValue()) {
				if (!latest.containsKey(id)) {
					result.get("nosettle").add(id);
				} else if ("fail".equals(latest.get(id))) {
					result.get("settlefail").add(id);
				}
			}
		}
		return result;
	}
}
