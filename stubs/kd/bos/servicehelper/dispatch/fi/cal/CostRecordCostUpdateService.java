// Stand-in for the costing app's cost-record service: the costs of business bill entries, answered
// from the cost records in the store (entity cal_costrecord: bizentityobject, the bill entity;
// costaccount, a basedata with ismainaccount and booktype; entry rows "entry" with bizbillentryid
// and the cost fields).
package kd.bos.servicehelper.dispatch.fi.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostRecordCostUpdateService {
	/**
	 * One map per cost-record entry of the bill entity and entry ids (bizbillentryids), holding its
	 * fields, in the given cost account (costaccountids) or else in the main accounts (ismainaccount),
	 * and the book type (booktypeids) when given.
	 */
	public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
		Collection<?> entryIds = (Collection<?>) param.get("bizbillentryids");
		QFilter filter = new QFilter("bizentityobject", "=", param.get("bizentitynumber"));
		if (param.get("costaccountids") != null) {
			filter.and("costaccount", "=", param.get("costaccountids"));
		} else if (Boolean.TRUE.equals(param.get("ismainaccount"))) {
			filter.and("costaccount.ismainaccount", "=", true);
		}
		if (param.get("booktypeids") != null) {
			filter.and("costaccount.booktype", "=", param.get("booktypeids"));
		}
		filter.and("entry.bizbillentryid", "in", entryIds);
		List<Map<String, Object>> costs = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", null, filter.toArray(), "id")) {
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				if (!QFilter.valueList(entryIds).contains(row.getLong("bizbillentryid"))) {
					continue;
				}
				Map<String, Object> cost = new HashMap<>();
				for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
					cost.put(p.getName(), row.get(p.getName()));
				}
				cost.put("bizbillentryid", row.getLong("bizbillentryid"));
				costs.add(cost);
			}
		}
		return costs;
	}
}
