// Stand-in for the host platform's ArrayUtils (dataentity): the array helpers of commons-lang3.
package kd.bos.dataentity.utils;

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
