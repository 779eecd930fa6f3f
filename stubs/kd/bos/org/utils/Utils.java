// Stand-in for the host platform's org Utils: small checks on org lists.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
	public static boolean isListEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}
}
