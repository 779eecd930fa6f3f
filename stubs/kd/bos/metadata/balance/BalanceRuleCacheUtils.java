// Stand-in for the host platform's BalanceRuleCacheUtils: the balance metadata version cache.
package kd.bos.metadata.balance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceRuleCacheUtils {
	private static final Map<String, Long> VERSIONS = new ConcurrentHashMap<>();

	public static void removeBalVersion(String balTB) {
		VERSIONS.remove(balTB);
	}
}
