/*
 * Accumulates match-result records into groups. setGroup and setSum define the grouping and summed
 * fields and must be called before any record is added, since the key and the zeroed sums are
 * built from them when a group is first seen.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配结果的汇总：按分组字段分组，汇总字段求和；每组为一个Map，含分组字段值、汇总值及该组的匹配结果行（resultList）
 */
public class SumMatchInfo {
	private String[] groupFields = new String[0];
	private String[] sumFields = new String[0];
	private Map<String, Map<String, Object>> groupedMap = new LinkedHashMap<>();

	public void setGroup(String... groupFields) {
		this.groupFields = groupFields;
	}

	public void setSum(String... sumFields) {
		this.sumFields = sumFields;
	}

	@SuppressWarnings("unchecked")
	public void addMatchResultInfo(DynamicObject matchResultInfo) {
		StringBuilder key = new StringBuilder();
		for (String groupField : groupFields) {
			// The key joins group values with "$", so org 1 and material 5 give "1$5$".
			key.append(matchResultInfo.get(groupField)).append("$");
		}
		// Groups keep the order in which they were first seen.
		Map<String, Object> group = groupedMap.get(key.toString());
		if (group == null) {
			group = new LinkedHashMap<>();
			for (String groupField : groupFields) {
				group.put(groupField, matchResultInfo.get(groupField));
			}
			for (String sumField : sumFields) {
				group.put(sumField, BigDecimal.ZERO);
			}
			group.put("resultList", new ArrayList<DynamicObject>());
			groupedMap.put(key.toString(), group);
		}
		for (String sumField : sumFields) {
			group.put(sumField, ((BigDecimal) group.get(sumField)).add(matchResultInfo.getBigDecimal(sumField)));
		}
		((List<DynamicObject>) group.get("resultList")).add(matchResultInfo);
	}

	public Collection<Map<String, Object>> getGroupedCollection() {
		// Returns the live values view of the grouped map.
		return groupedMap.values();
	}
}
