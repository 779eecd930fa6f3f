/*
 * Finds the org function of the business app that owns a form: form metadata gives the app id, and
 * the app record gives orgfunc.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务应用助手
 */
public class BizAppHelper {

	/**
	 * 表单所属业务应用的组织职能（视图类型），表单或应用不存在时为null
	 */
	public static String getBizAppOrgFuncByFormId(String formId) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		// A missing form config or app id ends in null rather than an exception.
		if (formConfig == null || formConfig.getAppId() == null) {
			return null;
		}
		// The app is matched where its number equals the form's app id.
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "orgfunc",
				new QFilter("number", "=", formConfig.getAppId()).toArray());
		return bizApp == null ? null : bizApp.getString("orgfunc");
	}
}
