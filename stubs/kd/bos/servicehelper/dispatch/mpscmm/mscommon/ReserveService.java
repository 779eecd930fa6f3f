// Stand-in for the reservation service of the maker's supply-chain base app, reached through
// DispatchServiceHelper: reserves in a batch (see kd.mpscmm.msbd.reserve.mservice.ReserveService)
// and answers as JSON: {"success": ..., "errMsg": ..., "recordIds": [...]}.
package kd.bos.servicehelper.dispatch.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

public class ReserveService {
	public String reserveBatchFree(String supplyEntity, String demandEntity, boolean isCheck,
			List<Map<String, Object>> params) {
		InventorySearchResult result = kd.mpscmm.msbd.reserve.mservice.ReserveService.reserve(supplyEntity,
				demandEntity, params);
		List<Object> recordIds = new ArrayList<>();
		for (DynamicObject record : result.getCol()) {
			recordIds.add(record.getPkValue());
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("success", result.isSuccess());
		answer.put("errMsg", result.getErrMsg());
		answer.put("recordIds", recordIds);
		return JSON.toJSONString(answer);
	}
}
