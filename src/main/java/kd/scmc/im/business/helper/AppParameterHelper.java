/*
 * Looks up application parameters for an organization by form id, app number or app id, all
 * through the platform's parameter services. The form-id methods read the form's config and return
 * null when it is missing or has no app id. Otherwise they pass the config's app id value on as an
 * app number, which is converted to an app id. They also resolve the org view type from the form.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数助手
 */
public class AppParameterHelper {

    /**
     * The form's app id value is handed to getAppParameterByAppNumber as an app number. The view
     * type comes from BizAppHelper.
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        boolean isValidFormId = formConfig != null && formConfig.getAppId() != null;
        if (isValidFormId) {
            String orgViewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
            return getAppParameterByAppNumber(formConfig.getAppId(), orgViewType, orgId, key);
        } else {
            return null;
        }
    }

    /**
     * Returns null for any arguments.
     */
    @Deprecated
    public static Object getAppParameterByFormId(String formId, String orgViewType, Long orgId, String key) {
        return null;
    }

    /**
     * Returns null for any arguments.
     */
    @Deprecated
    public static Object getAppParameterByAppId(String appId, String orgViewType, Long orgId, String key) {
        return null;
    }

    /**
     * Converts the app number to an app id before asking the system parameter service, so it must
     * be given a number rather than an id.
     */
    public static Object getAppParameterByAppNumber(String appNumber, String orgViewType, Long orgId, String key) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        return SystemParamServiceHelper.getAppParameter(appId, orgViewType, orgId, key);
    }

    /**
     * Unlike the other lookups, this takes the app id directly, with no number conversion. It
     * reads through the cached parameter loader.
     */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * Loads parameters for several organizations in one cached batch call. It returns null, not an
     * empty map, when the form has no config or app id.
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByFormId(String formId, List<Long> orgIds) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        boolean isValidFormId = formConfig != null && formConfig.getAppId() != null;
        if (isValidFormId) {
            String viewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
            String appId = BizAppServiceHelp.getAppIdByAppNumber(formConfig.getAppId());
            return ParameterReader.loadBatchSystemParameterByOrgFromCache(new AppParam(null, appId, viewType, orgIds, 0L, 0L));
        } else {
            return null;
        }
    }

}
