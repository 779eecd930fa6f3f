// Stand-in for the host platform's ORM CollectionUtils.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(java.util.Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
