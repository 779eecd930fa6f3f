// Stand-in for the requirement gather-path service of the maker's purchase app, reached through
// DispatchServiceHelper. Each asked path ({org, kind, material, uniqueKey}, as JSON) is "true" when a
// preset gather path (entity pssc_gatherpath: org, kind, material; no material = any) matches it,
// else "false"; the answer is JSON {"success": true, "data": [{"uniqueKey", "value"}...]}.
package kd.bos.servicehelper.dispatch.scm.pssc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IReqGatherPathService {
	public String queryReqGatherPath(String pathsJson) {
		JSONArray paths = JSON.parseArray(pathsJson);
		List<Map<String, String>> data = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			JSONObject path = paths.getJSONObject(i);
			QFilter filter = new QFilter("org", "=", path.get("org")).and("kind", "=", path.get("kind"))
					.and(new QFilter("material", "=", path.get("material")).or(QFilter.isNull("material")));
			Map<String, String> value = new HashMap<>();
			value.put("uniqueKey", path.getString("uniqueKey"));
			value.put("value", String.valueOf(QueryServiceHelper.exists("pssc_gatherpath", filter.toArray())));
			data.add(value);
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("success", true);
		answer.put("data", data);
		return JSON.toJSONString(answer);
	}
}
