/*
 * Refreshes the client display of header fields, entry cells and whole entry rows. Any key without
 * a control on the view is skipped, and for entries so is any key that is not a field of that
 * entry. It also reads an entry's selected rows and sets per-row editability of price and amount.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.scmc.im.utils.CommonUtils;

public class BillViewHelper {

	public static void updateView(IFormView view, String... parm) {
		for (String s : parm) {
			updateView(view, s);
		}
	}

	/**
	 * 全量字段更新
	 *
	 * @param view
	 * @param index
	 * @param entryField
	 */
	public static void updateViewRow(IFormView view, int index, String entryField) {

		// Nothing is refreshed while the grid has cell updates stopped; the overload with pindex
		// does not make this check.
		EntryGrid entryGrid = view.getControl(entryField);
		if (entryGrid.isStopUpdateCell()) {
			return;
		}
		IDataModel model = view.getModel();
		// Every field of the entry's entity type is refreshed cell by cell, and each field must
		// pass the existence checks in updateViewCell.
		Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
		EntityType entityType = type.get(entryField);
		Map<String, IDataEntityProperty> map = entityType.getFields();

		for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
			String key = field.getKey();
			updateViewCell(view, index, entryField, key);
		}

	}

	/**
	 * 全量字段更新
	 *
	 * @param view
	 * @param index
	 * @param pindex
	 * @param entryField
	 */
	public static void updateViewRow(IFormView view, int index, int pindex, String entryField) {

		IDataModel model = view.getModel();
		Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
		EntityType entityType = type.get(entryField);
		Map<String, IDataEntityProperty> map = entityType.getFields();

		for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
			String key = field.getKey();

			// Repeats updateViewCell's checks inline because this refresh also passes pindex.
			if (MetaDataHelper.isExistField(model, entryField, key) && !CommonUtils.isNull(view.getControl(key))) {
				view.updateView(key, index, pindex);
			}
		}
	}

	public static void updateViewField(IFormView view, int index, String entryField, String... parm) {
		for (String field : parm) {
			updateViewCell(view, index, entryField, field);
		}
	}

	/**
	 * 获取当前选中行indexs集合 getCurrentRowIndexs
	 */
	public static int[] getCurrentRowIndexs(IFormView view, String entry) {

		// A null view gives an empty array; otherwise the selection comes from the client proxy's
		// state for that entry.
		if (null == view) {
			return new int[] {};
		}
		IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
		return proxy.getEntryState(entry).getSelectedRows();
	}

	/**
	 * 更新行局部字段
	 *
	 * @param view
	 * @param index
	 * @param entryField
	 * @param key
	 */
	private static void updateViewCell(IFormView view, int index, String entryField, String key) {
		IDataModel model = view.getModel();
		if (MetaDataHelper.isExistField(model, entryField, key) && !CommonUtils.isNull(view.getControl(key))) {
			view.updateView(key, index);
		}
	}

	/**
	 * 更新头字段
	 *
	 * @param view
	 * @param key
	 */
	private static void updateView(IFormView view, String key) {
		if (!CommonUtils.isNull(view.getControl(key))) {
			view.updateView(key);
		}
	}

	/*
	 * 初始化单价、金额字段的可编辑状态
	 */
	public static void initPriceEnable(RowDataEntity row, IFormView view) {
		DynamicObject entry = (DynamicObject) row.getDataEntity();
		int rowIndex = row.getRowIndex();

		Boolean inputAmount = (Boolean) view.getModel().getValue("inputamount");
		Boolean isPresent = entry.getBoolean("ispresent");

		// 赠品行不可编辑；否则按是否金额录入决定单价或金额可编辑
		view.setEnable(isPresent ? Boolean.FALSE : !inputAmount, rowIndex, "price");
		view.setEnable(isPresent ? Boolean.FALSE : inputAmount, rowIndex, "amount");
	}

}
