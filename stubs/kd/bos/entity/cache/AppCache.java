// Stand-in for the host platform's AppCache: one in-process IAppCache per app.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
	private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return APPS.computeIfAbsent(appId, a -> new IAppCache() {
			private final Map<String, Object> values = new ConcurrentHashMap<>();

			@Override
			public <T> T get(String key, Class<T> type) {
				return type.cast(values.get(key));
			}

			@Override
			public void put(String key, Object value) {
				values.put(key, value);
			}

			@Override
			public void remove(String key) {
				values.remove(key);
			}
		});
	}
}
