// Stand-in for the host platform's ListFilterParameter: the filter a list (an F7 lookup) opens
// with. setFilter replaces the filter; getQFilters holds further filters that are all applied.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private QFilter filter;
	private List<QFilter> qFilters = new ArrayList<>();

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
}
