/*
 * Sets one entry-row field on a data model, and can do so without firing change events.
 */
package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据改变助手
 */
public class DataChangeHelper {

	/**
	 * 给分录行的字段赋值
	 *
	 * @param isTriggerChangeEvent false 时在 beginInit/endInit 之间赋值，不触发值改变事件
	 */
	public static void setValue(IDataModel model, String key, Object value, int rowIndex,
			boolean isTriggerChangeEvent) {
		if (isTriggerChangeEvent) {
			model.setValue(key, value, rowIndex);
			return;
		}
		// finally makes endInit run even when setValue throws, so the model is never left in init
		// mode.
		model.beginInit();
		try {
			model.setValue(key, value, rowIndex);
		} finally {
			model.endInit();
		}
	}
}
