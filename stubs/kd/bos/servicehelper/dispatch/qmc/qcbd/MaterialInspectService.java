// Stand-in for the quality app's MaterialInspectService (reached through DispatchServiceHelper):
// answers from the inspection settings in the store (qcbd_matinspectcfg: material master
// "material", "inspectorg", "supplier" (empty: any supplier), "needinspect"). A material needs
// inspection when a matching setting says so.
package kd.bos.servicehelper.dispatch.qmc.qcbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialInspectService {
	/** Params by key in (supplierId, materialId, inspectOrgId); {"isNeedInspect": ...} by key out. */
	public Map<String, JSONObject> isNeedInspectBat(Map<String, JSONObject> params) {
		Map<String, JSONObject> result = new HashMap<>();
		for (Map.Entry<String, JSONObject> e : params.entrySet()) {
			JSONObject answer = new JSONObject();
			answer.put("isNeedInspect", needInspect(e.getValue()));
			result.put(e.getKey(), answer);
		}
		return result;
	}

	/** Each param map (with its "id") answered with its id and "isNeedInspect". */
	public List<Map<String, Object>> isNeedInspectForApi(List<Map<String, Object>> params) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> param : params) {
			Map<String, Object> answer = new HashMap<>();
			answer.put("id", param.get("id"));
			answer.put("isNeedInspect", needInspect(param));
			result.add(answer);
		}
		return result;
	}

	private static boolean needInspect(Map<String, Object> param) {
		QFilter filter = new QFilter("material", "=", param.get("materialId"));
		filter.and("inspectorg", "=", param.get("inspectOrgId"));
		filter.and(new QFilter("supplier", "=", param.get("supplierId")).or(QFilter.isNull("supplier")));
		filter.and("needinspect", "=", true);
		return QueryServiceHelper.exists("qcbd_matinspectcfg", filter.toArray());
	}
}
