// Stand-in for the host platform's ParameterReader. App parameters are host data in the store:
// entity bos_sysparameter, one row per app, org view type and org: appid, viewtype, orgid and
// fdata (the parameter values as a JSON object, keyed by field, e.g. {"fwarehouseisolate":true}).
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterReader {
	/** Parameter values of an app per org (key: org id as text) for the orgs of the AppParam. */
	public static java.util.Map<String, java.util.Map<String, Object>> loadBatchSystemParameterByOrgFromCache(
			kd.bos.entity.param.AppParam param) {
		java.util.Map<String, java.util.Map<String, Object>> result = new java.util.HashMap<>();
		for (Long orgId : param.getOrgIds()) {
			java.util.Map<String, Object> values = kd.bos.servicehelper.parameter.SystemParamServiceHelper
					.loadAppParameters(param.getAppId(), param.getViewType(), orgId);
			if (values != null) {
				result.put(String.valueOf(orgId), values);
			}
		}
		return result;
	}

	/** The parameter object of an app; null when no parameter of the app is stored. */
	public static ParamPublishObject getParameterObject(String formId, String appId) {
		boolean exists = QueryServiceHelper.exists("bos_sysparameter", new QFilter("appid", "=", appId).toArray());
		return exists ? new ParamPublishObject(appId) : null;
	}
}
