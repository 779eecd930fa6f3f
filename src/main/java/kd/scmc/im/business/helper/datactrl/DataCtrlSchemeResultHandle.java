/*
 * Handlers name the data-control scheme numbers they serve, then may decide whether to apply,
 * rewrite the parameter map and post-process the id set.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据权限方案取值结果处理 可根据不同的数据控制方案号，对最终的取值结果进行统一处理
 *
 */
public interface DataCtrlSchemeResultHandle {

	/**
	 * controlscheme.number
	 *
	 * 
	 * @return
	 */
	Set<String> supportDataCtrlNum();

	default boolean filter(Map<String, Object> paramMap) {
		return true;
	}

	default Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum,
			Map<String, Object> paramMap) {
		return paramMap;
	}

	default Set<Long> dealResult(Set<Long> dataSet) {
		// A null result becomes an empty set and an empty result becomes the single id -1, so the
		// caller can tell the two apart.
		if (null == dataSet) {
			return Collections.emptySet();
		}
		if (dataSet.isEmpty()) {
			return Collections.singleton(-1L);
		}
		return dataSet;
	}
}
