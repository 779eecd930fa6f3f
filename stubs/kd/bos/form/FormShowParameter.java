// Stand-in for the host platform's FormShowParameter: what a form is opened with (form id, page
// ids, app, custom parameters, open style, close callback, form config); the other settings are
// not kept.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String pageId = UUID.randomUUID().toString();
	private String parentPageId;
	private String rootPageId;
	private String appId;
	private Map<String, Object> customParams = new HashMap<>();
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setCaption(String caption) {
	}

	public void setHasRight(boolean hasRight) {
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams.putAll(customParams);
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	/** A show parameter from a map: "formId" names the form, the other entries are custom parameters. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> paramMap) {
		Map<String, Object> custom = new HashMap<>(paramMap);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId((String) custom.remove("formId"));
		parameter.setCustomParams(custom);
		return parameter;
	}

	/** How the form opens (new, edit or view). */
	public void setStatus(kd.bos.bill.OperationStatus status) {
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	/** Adds a plug-in (by class name) to the form to be shown. */
	public void addCustPlugin(String className) {
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	private FormConfig formConfig;

	/** Seconds the client waits for the form to open. */
	public void setInvokeTimeout(int invokeTimeout) {
	}

	public FormConfig getFormConfig() {
		return formConfig;
	}

	public void setFormConfig(FormConfig formConfig) {
		this.formConfig = formConfig;
	}
}
