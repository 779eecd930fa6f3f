// Stand-in for the sales app's SalService. expandKitStructure expands kit parents of a sales bill
// from the store: the children of a parent entry (kitproducttype "kitparent") are the entries of
// the same bill with kitproducttype "kitchild" and kitpid = the parent entry id. Each child's base
// qty is the parent's given base qty x child kitqty / parent kitqty (quantities with the host's
// scale of 10). The answer is JSON keyed by parent entry id: {status, child: {childEntryId:
// {baseQty, kitQty, parentQty, storageOut}}}; status FAIL when the bill or parent is not found.
package kd.bos.servicehelper.dispatch.scmc.sm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SalService {
	public String expandKitStructure(List<Map<String, Object>> parameters) {
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		for (Map<String, Object> parameter : parameters) {
			Object parentEntryId = parameter.get("billEntryId");
			Map<String, Object> kit = new LinkedHashMap<>();
			kit.put("status", "FAIL");
			result.put(String.valueOf(parentEntryId), kit);
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.get("billId"),
					(String) parameter.get("billEntity"));
			if (bill == null) {
				continue;
			}
			DynamicObject parent = null;
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if (parentEntryId.equals(entry.getPkValue()) && "kitparent".equals(entry.getString("kitproducttype"))) {
					parent = entry;
				}
			}
			if (parent == null || parent.getBigDecimal("kitqty").signum() == 0) {
				continue;
			}
			BigDecimal parentKitQty = parent.getBigDecimal("kitqty");
			BigDecimal baseQty = (BigDecimal) parameter.get("baseQty");
			Map<String, Object> children = new LinkedHashMap<>();
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if ("kitchild".equals(entry.getString("kitproducttype")) && entry.getLong("kitpid") == (Long) parentEntryId) {
					BigDecimal kitQty = entry.getBigDecimal("kitqty");
					Map<String, Object> child = new LinkedHashMap<>();
					child.put("baseQty", baseQty.multiply(kitQty).divide(parentKitQty, 10, RoundingMode.HALF_UP));
					child.put("kitQty", kitQty.setScale(10));
					child.put("parentQty", parentKitQty.setScale(10));
					child.put("storageOut", entry.getBoolean("storageout"));
					children.put(String.valueOf(entry.getPkValue()), child);
				}
			}
			kit.put("status", "SUCCESS");
			kit.put("child", children);
		}
		return JSON.toJSONString(result);
	}
}
