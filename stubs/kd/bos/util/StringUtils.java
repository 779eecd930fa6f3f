// Stand-in for the host platform's StringUtils (util): the text helpers of commons-lang3.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
