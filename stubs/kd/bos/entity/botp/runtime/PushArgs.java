// Stand-in for the host platform's PushArgs: what to convert (source and target entity, the
// selected source rows, the rule) and how.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();
	private String ruleId;

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	// How to convert; the stand-in's conversion does not read these (pushAndSave saves the bills).
	public void setAppId(String appId) {
	}

	public void setAutoSave(boolean autoSave) {
	}

	public void setShowReport(boolean showReport) {
	}

	public void setHasRight(boolean hasRight) {
	}

	public void setBuildConvReport(boolean buildConvReport) {
	}
}
