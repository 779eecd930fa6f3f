/*
 * Static helpers over the distributed "im_balrecal" cache that keep a running flag per task id,
 * progress entries and the configured batch size.
 */
package kd.scmc.im.business.balance.recal;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 余额重算缓存：运行中的任务、进度、批量大小
 */
public class BalReCalCache {
	private static final String RUNNING = "running_";
	private static final String PERCENT = "percent_";
	private static final String BATCH_COUNT = "batchcount";

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("im_balrecal");
	}

	public static IAppCache getImAppCache() {
		return AppCache.get("im");
	}

	/**
	 * The flag is presence only; its stored value "1" is never read here.
	 */
	public static boolean isRunning(Long taskId) {
		return cache().contains(RUNNING + taskId);
	}

	public static void setRunning(Long taskId) {
		cache().put(RUNNING + taskId, "1");
	}

	public static void removeRunning(Long taskId) {
		cache().remove(RUNNING + taskId);
	}

	public static void clearTaskPercent(Long taskId) {
		cache().remove(PERCENT + taskId);
	}

	/**
	 * Stored as "percent:msg", so 40 and "step 2" give "40:step 2".
	 */
	public static void setReCalPercent(int percent, String msg) {
		cache().put(PERCENT, percent + ":" + msg);
	}

	/**
	 * 每批单据数，缓存中未设置时为3000
	 */
	public static int getBatchCount() {
		// The value is stored as text and parsed, so a non-numeric entry throws
		// NumberFormatException.
		Object count = cache().get(BATCH_COUNT);
		return count == null ? 3000 : Integer.parseInt(count.toString());
	}
}
