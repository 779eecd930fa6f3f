// Stand-in for the host platform's StringUtils (dataentity): the text helpers of commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
	/** Null, or a value whose text is blank. */
	public static boolean isBlank(Object value) {
		return value == null || isBlank(value.toString());
	}
}
