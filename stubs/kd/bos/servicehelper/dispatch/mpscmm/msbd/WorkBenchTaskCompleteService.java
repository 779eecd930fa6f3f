// Stand-in for the supply-chain master data app's WorkBenchTaskCompleteService (reached through
// DispatchServiceHelper): completes workbench tasks kept in the store (msbd_wb_task_manage,
// taskstatus "A" open, "C" completed). Each task data map names its task by "manangeid"; a task is
// completed only when it is open and of the given source entity and task type.
package kd.bos.servicehelper.dispatch.mpscmm.msbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkBenchTaskCompleteService {
	/** Result: "success" (every task completed), "completed" and "failed" (task ids). */
	public Map<String, Object> completeWbTask(List<Map<String, String>> taskData, String srcEntityNumber,
			long taskTypeId) {
		List<Object> completed = new ArrayList<>();
		List<Object> failed = new ArrayList<>();
		for (Map<String, String> task : taskData) {
			String taskId = task.get("manangeid");
			DynamicObject manage = taskId == null ? null
					: BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "msbd_wb_task_manage");
			if (manage != null && "A".equals(manage.getString("taskstatus"))
					&& srcEntityNumber.equals(manage.getString("srcobj.number"))
					&& manage.getLong("tasktype") == taskTypeId) {
				manage.set("taskstatus", "C");
				SaveServiceHelper.save(new DynamicObject[] { manage });
				completed.add(manage.getPkValue());
			} else {
				failed.add(taskId);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", failed.isEmpty());
		result.put("completed", completed);
		result.put("failed", failed);
		return result;
	}
}
