package kd.scmc.im.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数组工具类
 */
public class ArrayUtils {

	/**
	 * 把多个数组依次拼接成一个数组
	 */
	@SafeVarargs
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		int totalLength = first.length;
		for (T[] array : rest) {
			totalLength += array.length;
		}
		T[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * 按字段值（可为 a.b 路径）给对象建索引，值相同时后面的对象覆盖前面的
	 */
	@SuppressWarnings("unchecked")
	public static <K> Map<K, DynamicObject> getDynamicObjectMap(String key, DynamicObject[] dycs) {
		Map<K, DynamicObject> map = new LinkedHashMap<>(dycs.length);
		for (DynamicObject dyc : dycs) {
			map.put((K) dyc.get(key), dyc);
		}
		return map;
	}
}
