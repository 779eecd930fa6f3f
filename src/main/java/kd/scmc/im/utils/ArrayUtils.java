/*
 * Offers array concatenation and indexing of DynamicObjects by a field value.
 */
package kd.scmc.im.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.InvcountSchemeHelper;

/**
 * 数组工具类
 */
public class ArrayUtils {

	/**
	 * 把多个数组依次拼接成一个数组
	 */
	@SafeVarargs
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		return InvcountSchemeHelper.concatAll(first, rest);
	}

	/**
	 * 按字段值（可为 a.b 路径）给对象建索引，值相同时后面的对象覆盖前面的
	 */
	@SuppressWarnings("unchecked")
	public static <K> Map<K, DynamicObject> getDynamicObjectMap(String key, DynamicObject[] dycs) {
		Map<K, DynamicObject> map = new LinkedHashMap<>(dycs.length);
		for (DynamicObject dyc : dycs) {
			// The cast to K is unchecked, so a wrong K only shows up as ClassCastException where
			// the caller reads the keys. Objects whose field is null share the null key.
			map.put((K) dyc.get(key), dyc);
		}
		return map;
	}
}
