// Stand-in for the host platform's BeforeDeleteRowEventArgs: entry rows are about to be deleted;
// the handler may cancel the delete.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
		this.rowIndexs = rowIndexs;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
