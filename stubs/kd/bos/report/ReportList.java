// Stand-in for the host platform's ReportList: the list control of a report, over the report's
// rows, with the rows the user selected in its entry state.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryState;

public class ReportList {
	private final DynamicObjectCollection rows;
	private final EntryState entryState = new EntryState();

	public ReportList(DynamicObjectCollection rows) {
		this.rows = rows;
	}

	public IReportListModel getReportModel() {
		return rows::get;
	}

	public EntryState getEntryState() {
		return entryState;
	}
}
