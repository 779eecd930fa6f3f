// Stand-in for the host platform's ReportQueryParam: the query of a report, with its filter.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private final FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}
}
