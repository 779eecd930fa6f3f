/*
 * Runs the tax calculator against a form view. Header values go through the model, and entry
 * values are read from and written to the "billentry" row objects. On a property change,
 * calByChange runs the base calculation inside a model init bracket and nulls any fields whose
 * computed decimals failed the range check. It then refreshes the touched entry rows and shows one
 * error notification. The errorMsg and clearKeys fields are filled by setValue(key, value,
 * rowIndex) during the calculation, and calByChange reads them afterwards.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * 实时计算器的表单模式处理逻辑
 * 
 *
 */
public class TaxAlgorithmForForm extends AbstractTaxAlgorithm {
	/**
	 * errorMsg and clearKeys hold the errors and clear keys of the current change only; each
	 * change clears them first.
	 */
	protected static Log log = LogFactory.getLog(TaxAlgorithmForForm.class);
	protected IFormView view;
	protected IDataModel model;
	private StringBuilder errorMsg = new StringBuilder();
	private Set<String> clearKeys = new HashSet<>(16);

	/**
	 * An entry field change is recalculated once per changed row. A header field change is
	 * recalculated once per change entry, and every entry row is refreshed whenever that
	 * calculation reports a change.
	 */
	public void calByChange(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		errorMsg.setLength(0);
		clearKeys.clear();

		if (MetaDataHelper.isExistField(model, "billentry", fieldName)) {
			for (int i = 0; i < valueSet.length; i++) {
				int rowIndex = valueSet[i].getRowIndex();
				// clearKeys is reset per row, so each row nulls only the keys that failed on it.
				// errorMsg keeps accumulating, so the rows end up in one combined notification.
				clearKeys.clear();
				boolean hasCal = false;
				try {
					model.beginInit();
					hasCal = calByEntryChange(fieldName, rowIndex);

					// 超出最大值后，将值设置为null
					if (errorMsg != null && errorMsg.length() != 0) {
						for (String clearKey : clearKeys) {
							model.setValue(clearKey, null, rowIndex);
						}
					}
				} finally {
					// Because endInit runs in finally, the init bracket is closed even when the
					// calculation throws.
					model.endInit();
				}

				if (hasCal) {
					BillViewHelper.updateViewRow(view, rowIndex, "billentry");
				}
			}
		} else if (MetaDataHelper.isExistField(model, fieldName)) {
			boolean hasCal = false;
			for (int i = 0; i < valueSet.length; i++) {
				try {
					model.beginInit();
					hasCal = calByChange(fieldName);
				} finally {
					model.endInit();
				}

				if (hasCal) {
					int entrySize = getEntrySize();
					// For a header change, the failing keys are nulled on every entry row, each
					// write in its own init bracket, before that row is refreshed.
					for (int j = 0; j < entrySize; j++) {
						// 超出最大值后，将值设置为null
						if (errorMsg != null && errorMsg.length() != 0) {
							for (String clearKey : clearKeys) {
								model.beginInit();
								model.setValue(clearKey, null, j);
								model.endInit();
							}
						}
						BillViewHelper.updateViewRow(view, j, "billentry");
					}
				}
			}
		}

		// 提示异常
		if (errorMsg != null && errorMsg.length() != 0) {
			view.showErrorNotification(errorMsg.toString());
		}
	}

	public TaxAlgorithmForForm(IFormView view) {
		this.view = view;
		this.model = view.getModel();

		this.initPrecision();
	}

	@Override
	public void setValue(String key, Object value) {
		this.model.setValue(key, value);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		// Only BigDecimal values are range-checked. A non-null tip marks the key for clearing and
		// adds one line to the message. The value is still written here and is cleared later by
		// calByChange.
		if (value instanceof BigDecimal) {
			String errorTip = BigDecimalUtils.getBigDecimalErrorTip(model, (BigDecimal) value, key, rowIndex);
			if (errorTip != null) {
				clearKeys.add(key);
				errorMsg.append(errorTip).append("\n");
			}
		}
		// The value is set directly on the row's DynamicObject rather than through model.setValue.
		DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", rowIndex);
		entryRowEntity.set(key, value);
	}

	@Override
	public Object getValue(String key) {
		return this.model.getValue(key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", rowIndex);
		return entryRowEntity.get(key);
	}

	@Override
	protected int getEntrySize() {
		DynamicObjectCollection billEntry = model.getEntryEntity("billentry");
		return billEntry.size();
	}

	@Override
	protected String getEntityName() {
		return model.getDataEntityType().getName();
	}
}
