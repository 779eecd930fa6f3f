// Stand-in for the costing app's close service, answered from the store: the cost close date of
// each owner (entity cal_closeaccount: owner, closedate; the latest row of an owner counts).
package kd.bos.servicehelper.dispatch.fi.cal;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCloseService {
	/** {"closeDate": owner id to [close date]} for the owners that have closed. */
	public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Collection<Long> ownerIds) {
		Map<Long, Object[]> dates = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("cal_closeaccount", "owner,closedate",
				new QFilter("owner", "in", ownerIds).toArray())) {
			Long owner = row.getLong("owner");
			Date date = row.getDate("closedate");
			Object[] old = dates.get(owner);
			if (old == null || ((Date) old[0]).before(date)) {
				dates.put(owner, new Object[] { date });
			}
		}
		Map<String, Map<Long, Object[]>> result = new HashMap<>(1);
		result.put("closeDate", dates);
		return result;
	}
}
