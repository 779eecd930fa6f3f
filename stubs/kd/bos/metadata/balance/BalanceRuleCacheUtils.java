// Stand-in for the host platform's BalanceRuleCacheUtils: the balance metadata version cache. The
// stand-in's balance tables are host data read as they are, so it keeps no versions to remove.
package kd.bos.metadata.balance;

public class BalanceRuleCacheUtils {
	public static void removeBalVersion(String balTB) {
		// no version is kept
	}
}
