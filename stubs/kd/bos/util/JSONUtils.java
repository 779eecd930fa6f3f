// Stand-in for the host platform's JSONUtils (util): JSON text to an object (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {
	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		try {
			return JSON.parseObject(json, clazz);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
