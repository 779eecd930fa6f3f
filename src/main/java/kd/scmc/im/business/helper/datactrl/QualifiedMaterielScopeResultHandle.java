/*
 * Serves "wh_mat_ctrl" for the qualified-goods warehouse, applying by the same "fmeterialscope"
 * rule as MaterielScopeResultHandle. It sets the warehouse parameter from the entity's qualified
 * warehouse and keeps the default result handling.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/*
 * 货品档案范围权限(基于仓库资源)-取值结果处理
 */
public class QualifiedMaterielScopeResultHandle implements DataCtrlSchemeResultHandle {

	/**
	 * 是否为引用参数，false:过滤参数
	 */
	private final boolean isF7;

	public QualifiedMaterielScopeResultHandle(boolean isF7) {
		this.isF7 = isF7;
	}

	@Override
	public Set<String> supportDataCtrlNum() {
		return new HashSet<>(Collections.singleton("wh_mat_ctrl"));
	}

	@Override
	public boolean filter(Map<String, Object> paramMap) {
		String controlLevel = InvBizDataCtrlHelper.getAppParameterScope(paramMap,
						"fmeterialscope");
		// Reference lookups apply only at level "2"; filters apply at every level but "0", a null
		// level included.
		if (this.isF7) {
			return "2".equals(controlLevel);
		}
		return !"0".equals(controlLevel);
	}

	@Override
	public Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum,
			Map<String, Object> paramMap) {
		// Copying first keeps the caller's map unchanged; a zero warehouse id leaves the copy
		// without a warehouse override.
		paramMap = new HashMap<>(paramMap);
		Long whId = entity.getLong("qualifiedwarehouse.id");
		if ((null != whId) && (whId.longValue() != 0L)) {
			paramMap.put("warehouse", whId);
		}
		return paramMap;
	}
}
