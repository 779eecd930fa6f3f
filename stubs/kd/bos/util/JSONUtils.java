// Stand-in for the host platform's JSONUtils (util): JSON text to an object (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		try {
			// numbers with a fraction come back as Double, as the host's JSON reader gives them
			return JSON.parseObject(json, clazz, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
