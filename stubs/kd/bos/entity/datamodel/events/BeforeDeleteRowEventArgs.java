// Stand-in for the host platform's BeforeDeleteRowEventArgs: entry rows are about to be deleted;
// the handler may cancel the delete.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
	private final String entryKey;
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
		this.entryKey = entryKey;
		this.rowIndexs = rowIndexs;
	}

	public String getEntryKey() {
		return entryKey;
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
