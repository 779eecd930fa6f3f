// Stand-in for the host platform's BusinessFlowDataService: reads conversion links downstream
// (see BFTrackerServiceHelper).
package kd.bos.botp;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BusinessFlowDataService {
	public List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
		return BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, entryIds);
	}

	public List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		return BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, billIds, entryIds, option);
	}
}
