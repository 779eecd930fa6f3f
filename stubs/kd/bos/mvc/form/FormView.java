// Stand-in for the host platform's form view: the plain IFormView over a data model. Open pages are
// found by page id. What the form shows or sends (notifications, confirm boxes, opened forms,
// enable/visible states, invoked operations, refreshed keys) is kept where a caller can read it.
package kd.bos.mvc.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
	private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

	/** A confirm box as shown. */
	public static class Confirm {
		public final String msg;
		public final String detail;
		public final String customValue;

		Confirm(String msg, String detail, String customValue) {
			this.msg = msg;
			this.detail = detail;
			this.customValue = customValue;
		}
	}

	private final FormShowParameter showParameter;
	private final IDataModel model;
	private final Map<String, String> cache = new HashMap<>();
	private final IPageCache pageCache = new IPageCache() {
		public String get(String key) {
			return cache.get(key);
		}

		public void put(String key, String value) {
			cache.put(key, value);
		}

		public void remove(String key) {
			cache.remove(key);
		}
	};
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final List<IFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Boolean> enables = new HashMap<>();
	private final Map<String, Boolean> visibles = new HashMap<>();
	private final List<String> tips = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private final List<Confirm> confirms = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<String> updatedKeys = new ArrayList<>();
	private final List<Map.Entry<String, OperateOption>> operations = new ArrayList<>();
	private final List<IFormView> sentActions = new ArrayList<>();

	public FormView(FormShowParameter showParameter, IDataModel model) {
		this.showParameter = showParameter;
		this.model = model;
		services.put(IClientViewProxy.class, new IClientViewProxy());
		services.put(kd.bos.form.plugin.FormViewPluginProxy.class, new kd.bos.form.plugin.FormViewPluginProxy(plugins));
		PAGES.put(showParameter.getPageId(), this);
	}

	/** A plug-in of this form; one that listens to model changes is told of them. */
	public void addPlugin(IFormPlugin plugin) {
		plugins.add(plugin);
		if (plugin instanceof IDataModelChangeListener && model instanceof BillModel) {
			((BillModel) model).addDataModelChangeListener((IDataModelChangeListener) plugin);
		}
	}

	public void addControl(Control control) {
		controls.put(control.getKey(), control);
	}

	public void close() {
		PAGES.remove(getPageId());
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public String getPageId() {
		return showParameter.getPageId();
	}

	@Override
	public String getEntityId() {
		return model.getDataEntityType().getName();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			IDataEntityProperty p = model.getProperty(key);
			if (p instanceof DynamicCollectionProperty) {
				c = new EntryGrid(key);
			} else if (p instanceof AssistantProp) {
				c = new AssistantFlexEdit(key, (AssistantProp) p);
			} else if (p instanceof BasedataProp) {
				c = new BasedataEdit(key, p);
			} else if (p != null) {
				c = new FieldEdit(key, p);
			}
			if (c != null) {
				controls.put(key, c);
			}
		}
		if (c instanceof EntryGrid && model.getProperty(key) != null) {
			// the grid shows the entry's current rows
			((EntryGrid) c).setEntryData(new kd.bos.form.control.EntryData(
					model.getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0])));
		}
		return (T) c;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceType) {
		return (T) services.get(serviceType);
	}

	@Override
	public IFormView getView(String pageId) {
		return pageId == null ? null : PAGES.get(pageId);
	}

	/**
	 * Gives the same view, plug-ins and all, as getView, where the platform gives the view without
	 * loading its plug-ins.
	 */
	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String key : keys) {
			enables.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, int rowIndex, String... keys) {
		for (String key : keys) {
			enables.put(key + "#" + rowIndex, value);
		}
	}

	/** The enable state of a field on a row: the row's own state, else the field's, else true. */
	public boolean isEnable(String key, int rowIndex) {
		Boolean v = enables.get(key + "#" + rowIndex);
		return v != null ? v : isEnable(key);
	}

	public boolean isEnable(String key) {
		return !Boolean.FALSE.equals(enables.get(key));
	}

	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String key : keys) {
			visibles.put(key, value);
		}
	}

	public boolean isVisible(String key) {
		return !Boolean.FALSE.equals(visibles.get(key));
	}

	/**
	 * Shows and records nothing, where the platform shows a loading mask with the text.
	 */
	@Override
	public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
	}

	@Override
	public void showTipNotification(String msg) {
		tips.add(msg);
	}

	@Override
	public void showErrorNotification(String msg) {
		errors.add(msg);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		messages.add(detail == null ? msg : msg + "\n" + detail);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack) {
		showConfirm(msg, detail, options, confirmType, callBack, null, null);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, String btnNames, String customValue) {
		// Nothing is shown and nothing answers: options, confirmType, callBack and btnNames are
		// dropped, so the listener is never called, whereas the platform calls it back with the
		// user's answer.
		confirms.add(new Confirm(msg, detail, customValue));
	}

	/** Opens the form as a page of its own (a new bill of the form's entity) under this page's root. */
	@Override
	public void showForm(FormShowParameter parameter) {
		if (parameter.getParentPageId() == null) {
			parameter.setParentPageId(getPageId());
		}
		if (parameter.getRootPageId() == null) {
			String root = showParameter.getRootPageId();
			parameter.setRootPageId(root == null ? getPageId() : root);
		}
		shownForms.add(parameter);
		String formId = parameter.getFormId();
		new FormView(parameter, formId == null ? null : new BillModel(EntityMetadataCache.getDataEntityType(formId)));
	}

	@Override
	public void updateView() {
		updatedKeys.add("");
	}

	@Override
	public void updateView(String key) {
		updatedKeys.add(key);
	}

	@Override
	public void updateView(String key, int rowIndex) {
		updatedKeys.add(key + "#" + rowIndex);
	}

	@Override
	public void updateView(String key, int rowIndex, int parentRowIndex) {
		updatedKeys.add(key + "#" + rowIndex);
	}

	@Override
	public OperationResult invokeOperation(String operationKey, OperateOption option) {
		// The operation is not run and an empty OperationResult comes back, where the platform
		// runs the operation and returns its result.
		operations.add(new SimpleEntry<>(operationKey, option));
		return new OperationResult();
	}

	@Override
	public void sendFormAction(IFormView view) {
		// Only recorded; nothing reaches the client, where the platform sends the given view's
		// pending actions to it.
		sentActions.add(view);
	}

	private boolean active;

	/** The root page of this page (FormShowParameter.rootPageId), or null. */
	@Override
	public IFormView getMainView() {
		return getView(showParameter.getRootPageId());
	}

	@Override
	public boolean existView(String pageId) {
		return getView(pageId) != null;
	}

	@Override
	public void activate() {
		active = true;
	}

	public boolean isActive() {
		return active;
	}

	public List<String> getTips() {
		return tips;
	}

	public List<String> getErrors() {
		return errors;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<Confirm> getConfirms() {
		return confirms;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<String> getUpdatedKeys() {
		return updatedKeys;
	}

	/** The operations invoked on this page, in order: key and option. */
	public List<Map.Entry<String, OperateOption>> getOperations() {
		return operations;
	}

	public List<IFormView> getSentActions() {
		return sentActions;
	}
}
