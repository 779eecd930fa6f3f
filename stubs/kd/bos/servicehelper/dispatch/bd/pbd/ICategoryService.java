// Stand-in for the purchase category service of the maker's base-data app, reached through
// DispatchServiceHelper. Each asked material ({orgId, baseDataId, ...}) is answered under the key
// "orgId-baseDataId-<bizType or billId>-baseDataType": its purchase org and category class type
// (bd_material: purchaseorg, classtype), or the purchase strategy of the org and material (entity
// pbd_purstrategy: org, material, ismal) as isMal "1" or "0". Materials with none are left out.
package kd.bos.servicehelper.dispatch.bd.pbd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ICategoryService {
	public Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> params, String entityNumber) {
		Map<String, Map<String, Object>> data = new HashMap<>();
		for (Map<String, Object> param : params) {
			DynamicObject material = BusinessDataServiceHelper.loadSingle(param.get("baseDataId"), "bd_material");
			if (material != null && material.get("classtype") != null) {
				Map<String, Object> value = new HashMap<>();
				value.put("orgId", material.get("purchaseorg_id"));
				value.put("classtype", material.getString("classtype"));
				data.put(key(param, param.get("bizType")), value);
			}
		}
		return answer(data);
	}

	public Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> params, String entityNumber) {
		Map<String, Map<String, Object>> data = new HashMap<>();
		for (Map<String, Object> param : params) {
			DynamicObject strategy = QueryServiceHelper.queryOne("pbd_purstrategy", "ismal", new QFilter("org", "=",
					param.get("orgId")).and("material", "=", param.get("baseDataId")).toArray());
			if (strategy != null) {
				Map<String, Object> value = new HashMap<>();
				value.put("isMal", strategy.getBoolean("ismal") ? "1" : "0");
				data.put(key(param, param.get("billId")), value);
			}
		}
		return answer(data);
	}

	private static String key(Map<String, Object> param, Object third) {
		return param.get("orgId") + "-" + param.get("baseDataId") + "-" + third + "-" + param.get("baseDataType");
	}

	private static Map<String, Object> answer(Map<String, Map<String, Object>> data) {
		Map<String, Object> answer = new HashMap<>();
		answer.put("success", true);
		answer.put("data", data);
		return answer;
	}
}
