// Stand-in for the host platform's BaseDataCtrlCacheMrg: the caches of basedata control. The
// stand-in answers basedata control from the store every time and keeps no such cache, so there is
// nothing to clear.
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
	/** The cache type of basedata filters. */
	public static String getType4BaseDataFilter() {
		return "basedatafilter";
	}

	public static void clearCache(String type, String key) {
		// no cache is kept
	}
}
