// Stand-in for the host platform's PluginProxy: calls the plug-ins registered for an extension
// point. Plug-ins are found with java.util.ServiceLoader (a services file naming the interface);
// with none registered, the default given to create is used, if any.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
	private final List<T> plugins = new ArrayList<>();

	private PluginProxy(T defaultPlugin, Class<T> type) {
		for (T plugin : ServiceLoader.load(type)) {
			plugins.add(plugin);
		}
		if (plugins.isEmpty() && defaultPlugin != null) {
			plugins.add(defaultPlugin);
		}
	}

	public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
		return new PluginProxy<>(null, type);
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
		return new PluginProxy<>(defaultPlugin, type);
	}

	public List<T> getPlugins() {
		return plugins;
	}

	/** Calls each plug-in after the product's own logic; the result of each, in order. */
	public <R> List<R> callAfter(Function<T, R> call) {
		return callReplace(call);
	}

	/** The result of each plug-in, in order. */
	public <R> List<R> callReplace(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
