// Stand-in for the host platform's SetFilterEvent: a list is about to load; the handler adds
// filters to it. The main-org filter is the list's org filter, null when it has none.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> qFilters = new ArrayList<>();
	private final QFilter mainOrgQFilter;

	public SetFilterEvent(Object source, QFilter mainOrgQFilter) {
		super(source);
		this.mainOrgQFilter = mainOrgQFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}
}
