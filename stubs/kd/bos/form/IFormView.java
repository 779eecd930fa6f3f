// Stand-in for the host platform's IFormView: an open form (page) with its data model, page cache,
// controls, enable/visible states, notifications, confirm boxes, opened forms and operations.
// The plain implementation is kd.bos.mvc.form.FormView.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	IPageCache getPageCache();

	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	/** The control of that key (an EntryGrid for an entry, a FieldEdit for a field), or null. */
	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> serviceType);

	/** An open page by its page id, or null. */
	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	void setEnable(Boolean value, String... keys);

	void setEnable(Boolean value, int rowIndex, String... keys);

	void setVisible(Boolean value, String... keys);

	/** Shows a loading mask with that text. */
	void showLoading(kd.bos.dataentity.entity.LocaleString text);

	void showTipNotification(String msg);

	void showErrorNotification(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, String btnNames, String customValue);

	void showForm(FormShowParameter parameter);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);

	void updateView(String key, int rowIndex, int parentRowIndex);

	OperationResult invokeOperation(String operationKey, OperateOption option);

	/** Sends the pending actions of another page along with this page's response. */
	void sendFormAction(IFormView view);

	/** The main (portal) page this page is open in, or null. */
	IFormView getMainView();

	/** Whether a page of that id is open. */
	boolean existView(String pageId);

	/** Brings this page to the front. */
	void activate();
}
