/*
 * Serves three inventory data-control scheme numbers and applies only when some organization in
 * the parameters has "fmaterialisolate" set to true. Parameters are passed on unchanged, and
 * results are passed on as is.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.helper.ParamsHelper;

/*
 * 货品隔离
 */
public class MaterielIsolateResultHandle implements DataCtrlSchemeResultHandle {

	@Override
	public Set<String> supportDataCtrlNum() {
		return new HashSet<>(Arrays.asList("auxinvop_mat_ctrl", "invop_mat_ctrl", "invop_auxmat_ctrl"));
	}

	@Override
	public boolean filter(Map<String, Object> paramMap) {
		// "org" takes precedence; "auxorg" is read only when "org" is absent, and with neither the
		// handler does not apply.
		Object org = paramMap.get("org");
		if (org == null) {
			org = paramMap.get("auxorg");
			if (org == null) {
				return false;
			}
		}
		List<Long> orgIds = new ArrayList<>();
		if (org instanceof Long) {
			orgIds.add((Long) org);
		} else {
			// Anything other than a single Long must be a collection of org ids, or the cast
			// throws.
			orgIds.addAll((Collection<Long>) org);
		}
		Map<Long, Object> params = ParamsHelper.getAppParams(orgIds, "fmaterialisolate");
		// One org with the parameter set to Boolean true is enough; missing or non-Boolean values
		// count as off.
		for (Map.Entry<Long, Object> entry : params.entrySet()) {
			Object warehouseIsolate = entry.getValue();
			Boolean flag = false;
			if (warehouseIsolate instanceof Boolean) {
				flag = (Boolean) warehouseIsolate;
				if (flag.booleanValue()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum,
			Map<String, Object> paramMap) {
		return DataCtrlSchemeResultHandle.super.dealParamMap(entity, dataCtrlSchemeNum, paramMap);
	}

	@Override
	public Set<Long> dealResult(Set<Long> dataSet) {
		// Unlike the default, null stays null and an empty set is not turned into -1.
		return dataSet;
	}
}
