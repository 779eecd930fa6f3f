/*
 * Gathers small shared helpers: filling error-code messages, a broad emptiness test, listing
 * DataSet field names, and a fixed 13-digit quantity range check.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 通用工具类
 */
public class CommonUtils {

	/** 数量字段的整数位数上限（精度23、小数位10） */
	private static final int QTY_INTEGER_DIGITS = 13;

	/**
	 * 错误码的提示信息，{0}、{1}... 依次换成参数
	 */
	public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		for (int i = 0; args != null && i < args.length; i++) {
			// Uses plain text replacement, so a repeated '{0}' is replaced everywhere and a
			// placeholder without an argument stays as written. A null element prints as 'null',
			// and a null args array leaves the message unchanged.
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return message;
	}

	/**
	 * 空值判断：null、空白字符串、空集合、空Map、空数组都算空
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			// Whitespace-only text counts as empty, because trim strips characters up to the
			// space, so ' \t ' is empty.
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Only object arrays are checked. A primitive array such as an empty int[] falls through
		// to false.
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		// Any other object, including a number such as 0, is never empty.
		return false;
	}

	/**
	 * DataSet 的字段名
	 *
	 * @param isHash true 返回无序集合，false 按字段顺序返回
	 */
	public static Set<String> getDataSetField(DataSet dataSet, boolean isHash) {
		String[] names = dataSet.getRowMeta().getFieldNames();
		// LinkedHashSet keeps the DataSet column order; duplicate names collapse in either set.
		Set<String> fields = isHash ? new HashSet<>(names.length) : new LinkedHashSet<>(names.length);
		for (String name : names) {
			fields.add(name);
		}
		return fields;
	}

	/**
	 * 数量超出数量字段的范围时提示
	 */
	public static void showQtyErrorTip(BigDecimal qtyAmount) {
		// For example, 12345678901234 has 14 integer digits and throws, while 1234567890123.5
		// (precision 14, scale 1) has 13 and passes.
		if (qtyAmount != null && qtyAmount.precision() - qtyAmount.scale() > QTY_INTEGER_DIGITS) {
			throw new KDBizException(ResManager.loadKDString("数量{0}超出范围，整数部分不能超过{1}位。",
					"CommonUtils_0", "scmc-im-business", qtyAmount.toPlainString(), QTY_INTEGER_DIGITS));
		}
	}
}
