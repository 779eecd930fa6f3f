/*
 * Checks whether a BigDecimal fits the integer digits a model's decimal field allows. An overflow
 * becomes either a localized message or a KDBizException.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;

/**
 * 数值字段的范围检查
 */
public class BigDecimalUtils {

	/**
	 * 值超出字段的范围（整数位数超过 精度-小数位数）时的提示，不超出或字段不是数值字段时为null
	 */
	public static String getBigDecimalErrorTip(IDataModel model, BigDecimal value, String key, int rowIndex) {
		IDataEntityProperty property = model.getProperty(key);
		if (value == null || !(property instanceof DecimalProp)) {
			return null;
		}
		DecimalProp decimalProp = (DecimalProp) property;
		// For example, precision 23 and scale 10 allow 13 integer digits.
		int maxIntegerDigits = decimalProp.getPrecision() - decimalProp.getScale();
		// Precision minus scale counts integer digits: 12345.67 gives 7−2=5. For values below one,
		// such as 0.05 giving 1−2=−1, the count is zero or negative, so they always pass.
		if (value.precision() - value.scale() <= maxIntegerDigits) {
			return null;
		}
		String name = property.getDisplayName().getLocaleValue();
		// The row index is zero-based and shown one-based. Any negative index picks the message
		// without a row, as showBigDecimalErrorTip does with -1.
		if (rowIndex >= 0) {
			return ResManager.loadKDString("第{0}行：{1}超出范围，整数部分不能超过{2}位。", "BigDecimalUtils_1",
					"scmc-im-business", rowIndex + 1, name, maxIntegerDigits);
		}
		return ResManager.loadKDString("{0}超出范围，整数部分不能超过{1}位。", "BigDecimalUtils_0", "scmc-im-business",
				name, maxIntegerDigits);
	}

	/**
	 * 值超出字段的范围时抛出提示
	 */
	public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String key) {
		String errorTip = getBigDecimalErrorTip(model, value, key, -1);
		if (errorTip != null) {
			throw new KDBizException(errorTip);
		}
	}
}
