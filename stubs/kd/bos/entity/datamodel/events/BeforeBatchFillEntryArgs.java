// Stand-in for the host platform's BeforeBatchFillEntryArgs: a batch fill of an entry column is
// about to copy the focused value; the predicate decides, row by row, which rows receive it.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
	private Predicate<RowItem> predicate = row -> true;

	public BeforeBatchFillEntryArgs(IDataEntityProperty selProp) {
	}

	public Predicate<RowItem> getPredicate() {
		return predicate;
	}

	public void setPredicate(Predicate<RowItem> predicate) {
		this.predicate = predicate;
	}

	/** One row the value may be copied to. */
	public static class RowItem {
		private final IDataEntityProperty selProp;
		private final int row;

		public RowItem(IDataEntityProperty selProp, int row) {
			this.selProp = selProp;
			this.row = row;
		}

		public IDataEntityProperty getSelProp() {
			return selProp;
		}

		public int getRow() {
			return row;
		}
	}
}
