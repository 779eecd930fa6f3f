// Stand-in for the host platform's SystemParamServiceHelper. App parameters are host data in the
// store, as ParameterReader reads them: entity bos_sysparameter, one row per app, org view type and
// org (appid, viewtype, orgid) with fdata, the values as a JSON object keyed by field.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

	public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
		Map<String, Object> values = loadAppParameters(appId, viewType, orgId);
		return values == null ? null : values.get(key);
	}

	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), key);
	}

	/** All parameter values of an app for one org; null when none are stored. */
	public static Map<String, Object> loadAppParameters(String appId, String viewType, Long orgId) {
		QFilter filter = new QFilter("appid", "=", appId).and("orgid", "=", orgId);
		if (viewType != null) {
			filter.and("viewtype", "=", viewType);
		}
		DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "fdata", filter.toArray());
		if (row == null || row.getString("fdata") == null) {
			return null;
		}
		return JSON.parseObject(row.getString("fdata"));
	}
}
