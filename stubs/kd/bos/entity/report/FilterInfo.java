// Stand-in for the host platform's FilterInfo: the named filter values of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

	/** Sets a filter value (replacing one of the same name). */
	public void addFilterItem(String propName, Object value) {
		items.put(propName, new FilterItemInfo(value));
	}

	/** The filter value of that name, or null. */
	public FilterItemInfo getFilterItem(String propName) {
		return items.get(propName);
	}

	/** The value as a flag; false when absent. */
	public boolean getBoolean(String propName) {
		FilterItemInfo item = items.get(propName);
		return item != null && item.getValue() != null && Boolean.parseBoolean(item.getValue().toString());
	}
}
