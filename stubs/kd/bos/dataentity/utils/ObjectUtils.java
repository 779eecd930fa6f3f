// Stand-in for the host platform's ObjectUtils (dataentity).
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
	public static boolean isArray(Object obj) {
		return obj != null && obj.getClass().isArray();
	}

	/** null, an empty text, collection, map or array. */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return isArray(obj) && Array.getLength(obj) == 0;
	}
}
