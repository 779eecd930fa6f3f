// Stand-in for the host platform's FilterCondition: a user-defined filter kept as JSON, its rows
// applied left to right.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<FilterRow> filterRow = new ArrayList<>();

	public List<FilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<FilterRow> filterRow) {
		this.filterRow = filterRow;
	}
}
