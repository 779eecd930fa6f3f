// Stand-in for the costing app's group-completed service: marks transfer-in entries as complete
// (trueentryid) or not (falseentryid) for cost grouping, one row per entry in the store
// (entity cal_groupcompleted: entryid, completed).
package kd.bos.servicehelper.dispatch.fi.cal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalGroupCompletedBatchDoService {
	public Object execute(CommonParam param) {
		Map<Object, Boolean> completed = new HashMap<>();
		for (Object id : (Collection<?>) param.get("falseentryid")) {
			completed.put(id, Boolean.FALSE);
		}
		for (Object id : (Collection<?>) param.get("trueentryid")) {
			completed.put(id, Boolean.TRUE);
		}
		Map<Object, DynamicObject> rows = new HashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.load("cal_groupcompleted", "entryid,completed",
				new QFilter("entryid", "in", completed.keySet()).toArray())) {
			rows.put(row.getLong("entryid"), row);
		}
		for (Map.Entry<Object, Boolean> e : completed.entrySet()) {
			DynamicObject row = rows.get(e.getKey());
			if (row == null) {
				row = BusinessDataServiceHelper.newDynamicObject("cal_groupcompleted");
				row.set("entryid", e.getKey());
			}
			row.set("completed", e.getValue());
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
		return Boolean.TRUE;
	}
}
