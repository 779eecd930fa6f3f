/*
 * Serves "invop_mat_ctrl" for the unqualified-goods warehouse. It applies unless the first
 * organization's "fmaterialisolate" parameter is explicitly false. It sets the warehouse parameter
 * on a copy from the entity's unqualified warehouse, and passes results on as is.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/*
 * 货品隔离
 */
public class UnQualifiedMaterielIsolateResultHandle implements DataCtrlSchemeResultHandle {

	@Override
	public Set<String> supportDataCtrlNum() {
		return new HashSet<>(Collections.singleton("invop_mat_ctrl"));
	}

	@Override
	public boolean filter(Map<String, Object> paramMap) {
		// "org" takes precedence over "auxorg"; with neither present the handler does not apply.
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
			orgIds.addAll((Collection<Long>) org);
		}

		// Only the first org id is used to build the parameter key, so an empty org collection
		// makes get(0) throw.
		AppParam appParam = new AppParam("=9Q86DR2P+Q", "05",
						Long.valueOf(((Long) orgIds.get(0)).longValue()), Long.valueOf(0L));
		Object warehouseIsolate = SystemParamServiceHelper.loadAppParameterFromCache(appParam,
						"fmaterialisolate");

		if (warehouseIsolate instanceof Boolean) {
			return ((Boolean) warehouseIsolate).booleanValue();
		}
		// A missing or non-Boolean value counts as on.
		return true;
	}

	@Override
	public Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum,
			Map<String, Object> paramMap) {
		// Unlike the qualified variant, the map is copied first, so the caller's map is never
		// modified; a zero warehouse id is treated as unset.
		paramMap = new HashMap<>(paramMap);
		Long whId = entity.getLong("unqualifiedwarehouse.id");
		if ((null != whId) && (whId.longValue() != 0L)) {
			paramMap.put("warehouse", whId);
		}
		return paramMap;
	}

	@Override
	public Set<Long> dealResult(Set<Long> dataSet) {
		// Unlike the default, null stays null and an empty set is not turned into -1.
		return dataSet;
	}
}
