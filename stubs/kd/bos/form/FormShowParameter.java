// Stand-in for the host platform's FormShowParameter: what a form is opened with (form id, page
// ids, app, caption, custom parameters, open style, close callback).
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
	private String caption;
	private boolean hasRight;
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

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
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

	private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

	/** How the form opens (new, edit or view). */
	public kd.bos.bill.OperationStatus getStatus() {
		return status;
	}

	public void setStatus(kd.bos.bill.OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

	/** Adds a plug-in (by class name) to the form to be shown. */
	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}

	public java.util.List<String> getCustPlugins() {
		return custPlugins;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	private int invokeTimeout;
	private FormConfig formConfig;

	/** Seconds the client waits for the form to open. */
	public int getInvokeTimeout() {
		return invokeTimeout;
	}

	public void setInvokeTimeout(int invokeTimeout) {
		this.invokeTimeout = invokeTimeout;
	}

	public FormConfig getFormConfig() {
		return formConfig;
	}

	public void setFormConfig(FormConfig formConfig) {
		this.formConfig = formConfig;
	}
}
