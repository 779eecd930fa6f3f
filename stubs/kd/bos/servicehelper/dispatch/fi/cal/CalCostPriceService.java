// Stand-in for the costing app's unit-cost service, answered from the store: the costing fields
// each business bill field feeds (entity cal_bizbillfieldmap: bizentity; entry rows "entryentity"
// with billfield and calfield) and the unit costs by price object and material (entity
// cal_extprice: priceobject, material, price, currency; the last matching row counts).
package kd.bos.servicehelper.dispatch.fi.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCostPriceService {
	/** Bill entity to (bill field to the costing fields it feeds). */
	public Map<String, Map<String, Set<String>>> getBizBillField2CalBillFields(Set<String> entities) {
		Map<String, Map<String, Set<String>>> result = new HashMap<>();
		for (DynamicObject map : BusinessDataServiceHelper.load("cal_bizbillfieldmap", null,
				new QFilter("bizentity", "in", entities).toArray())) {
			Map<String, Set<String>> fields = result.computeIfAbsent(map.getString("bizentity"), k -> new HashMap<>());
			for (DynamicObject row : map.getDynamicObjectCollection("entryentity")) {
				fields.computeIfAbsent(row.getString("billfield"), k -> new HashSet<>()).add(row.getString("calfield"));
			}
		}
		return result;
	}

	/** For each parameter row (by its key) with a unit cost of its material: {"price", "currency" id}. */
	public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Long, Map<String, Object>> params) {
		Map<Object, Map<String, Object>> result = new HashMap<>();
		for (Map.Entry<Long, Map<String, Object>> param : params.entrySet()) {
			QFilter filter = new QFilter("priceobject", "=", priceObject).and("material", "=",
					param.getValue().get("material"));
			for (DynamicObject price : QueryServiceHelper.query("cal_extprice", "price, currency", filter.toArray(), "id")) {
				Map<String, Object> value = new HashMap<>(2);
				value.put("price", price.getBigDecimal("price"));
				value.put("currency", price.getLong("currency"));
				result.put(param.getKey(), value);
			}
		}
		return result;
	}
}
