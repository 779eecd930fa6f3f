/*
 * Base for setting up a tail-difference adjustment bill from custom parameters. initData resets
 * billentry to as many rows as the rows list holds. It then calls initMainOrg before
 * initEntryData, so the main organization is set by the time subclasses fill the entry rows.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 尾差调整单据初始化基类：按自定义参数 rows 生成分录行，再由子类填写主组织和分录数据
 */
public abstract class TailDiffAdjust {

	private IFormView view;
	private Map<String, Object> customParams;

	public TailDiffAdjust(IFormView view, Map<String, Object> customParams) {
		this.view = view;
		this.customParams = customParams;
	}

	/**
	 * 新建单据时调用：清空分录，按 rows 的行数新增分录行，填写主组织后填写分录
	 */
	public void initData() {
		Object rowsObj = customParams == null ? null : customParams.get("rows");
		// A missing, non-list or empty rows parameter leaves the bill as it is, and its existing
		// entries are not cleared.
		if (!(rowsObj instanceof List) || ((List<?>) rowsObj).isEmpty()) {
			return;
		}
		List<?> rows = (List<?>) rowsObj;
		IDataModel model = view.getModel();
		model.deleteEntryData("billentry");
		model.batchCreateNewEntryRow("billentry", rows.size());
		initMainOrg(rows);
		initEntryData(rows);
	}

	protected abstract void initEntryData(List rows);

	protected abstract void initMainOrg(List rows);
}
