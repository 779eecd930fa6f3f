// Stand-in for the host platform's EntryState: what the user has focused and selected in an entry
// grid (kept as set by the client side, here the caller).
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryState {
	private String focusField;
	private int focusRow = -1;
	private int[] selectedRows = new int[0];
	private final Map<String, Object> values = new HashMap<>();

	public String getFocusField() {
		return focusField;
	}

	public int getFocusRow() {
		return focusRow;
	}

	/** Focuses a cell. */
	public void setFocus(String focusField, int focusRow) {
		this.focusField = focusField;
		this.focusRow = focusRow;
	}

	public int[] getSelectedRows() {
		return selectedRows.clone();
	}

	public void setSelectedRows(int... selectedRows) {
		this.selectedRows = selectedRows.clone();
	}

	/** A client-side state value of the grid, or null. */
	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
