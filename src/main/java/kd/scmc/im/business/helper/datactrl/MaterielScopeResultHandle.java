/*
 * Serves eight warehouse and material scope scheme numbers. It adds the material groups of the
 * given materials to the parameters. Whether it applies depends on the "fmeterialscope" control
 * level and on whether it serves a reference (F7) lookup or a filter. Results use the default
 * handling.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * 货品档案范围权限(基于仓库资源)-取值结果处理
 */
public class MaterielScopeResultHandle implements DataCtrlSchemeResultHandle {

	/**
	 * 是否为引用参数，false:过滤参数
	 */
	private final boolean isF7;

	public MaterielScopeResultHandle(boolean isF7) {
		this.isF7 = isF7;
	}

	@Override
	public Set<String> supportDataCtrlNum() {
		return new HashSet<>(Arrays.asList("auxmat_auxwh_ctrl", "auxorg_auxwh_mat_ctrl", "auxorg_mat_auxwh_ctrl",
				"auxwh_auxmat_ctrl", "auxwh_mat_ctrl", "mat_auxwh_ctrl", "mat_wh_ctrl", "wh_mat_ctrl"));
	}

	@Override
	public Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum,
			Map<String, Object> paramMap) {
		Object materielId = paramMap.get("material");
		if (ObjectUtils.isEmpty(materielId)) {
			return paramMap;
		}
		// The material value, a single id or a collection, goes as-is into an "in" filter on the
		// material-group detail table; finding no groups returns the map unchanged.
		QFilter qFilter = new QFilter("material", "in", materielId);
		DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "group",
				new QFilter[] { qFilter });
		if (materialGroups.isEmpty()) {
			return paramMap;
		}
		Set<Long> groupIds = (Set<Long>) materialGroups.stream().map(item -> item.getLong("group"))
				.collect(Collectors.toSet());
		// The groups go into a copy, so the caller's map is never modified; collecting into a set
		// keeps each group id once.
		Map<String, Object> newParams = new HashMap<>(paramMap);
		newParams.put("materialgroup", groupIds);
		return newParams;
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
}
