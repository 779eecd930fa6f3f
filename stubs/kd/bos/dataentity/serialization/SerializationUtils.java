// Stand-in for the host platform's SerializationUtils: JSON text to and from objects (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
