// Stand-in for the host platform's SourceBillReport: the conversion report of one source bill (its
// rows, how many failed and why).
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final String billNo;
	private final int rowCount;
	private final int failRowCount;
	private final String failMessage;

	public SourceBillReport(String billNo, int rowCount, int failRowCount, String failMessage) {
		this.billNo = billNo;
		this.rowCount = rowCount;
		this.failRowCount = failRowCount;
		this.failMessage = failMessage;
	}

	public String getBillNo() {
		return billNo;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getFailRowCount() {
		return failRowCount;
	}

	public String getFailMessage() {
		return failMessage;
	}

	@Override
	public String toString() {
		return failMessage;
	}
}
