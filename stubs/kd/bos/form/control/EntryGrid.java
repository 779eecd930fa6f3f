// Stand-in for the host platform's EntryGrid: the grid of an entry; keeps its selected rows and
// gives the values a row shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.BindingContext;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];

	public EntryGrid(String key) {
		super(key);
	}

	private final EntryState entryState = new EntryState();
	private boolean stopUpdateCell;
	private EntryData entryData = new EntryData(new kd.bos.dataentity.entity.DynamicObject[0]);

	/** The focused cell and selected rows of the grid. */
	public EntryState getEntryState() {
		return entryState;
	}

	/** Whether cell updates are held back (nothing is pushed to the client). */
	public boolean isStopUpdateCell() {
		return stopUpdateCell;
	}

	public void setStopUpdateCell(boolean stopUpdateCell) {
		this.stopUpdateCell = stopUpdateCell;
	}

	/** The rows the grid shows (set by the view, e.g. the sub-entry rows of the current row). */
	public EntryData getEntryData() {
		return entryData;
	}

	public void setEntryData(EntryData entryData) {
		this.entryData = entryData;
	}

	private final java.util.Map<String, Object> columnProperties = new java.util.HashMap<>();

	/** Sets a display property of a column (e.g. "fc", the font colour); kept for the caller to read. */
	public void setColumnProperty(String column, String property, Object value) {
		columnProperties.put(column + "." + property, value);
	}

	public Object getColumnProperty(String column, String property) {
		return columnProperties.get(column + "." + property);
	}

	public void selectRows(int... rows) {
		selectRows = rows.clone();
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/** The values of the row's fields, in the order of its type; a basedata value as its id. */
	public List<Object> getRowBindValue(BindingContext ctx) {
		DynamicObject row = (DynamicObject) ctx.getDataEntity();
		List<Object> values = new ArrayList<>();
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				Object v = row.get(p.getName());
				values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
		}
		return values;
	}
}
