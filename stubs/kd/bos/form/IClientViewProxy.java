// Stand-in for the host platform's IClientViewProxy: what a view sends to the client; kept here
// (rows appended to a grid, by entry key) where a caller can read it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IClientViewProxy {
	private final Map<String, List<List<Object>>> appendedRows = new HashMap<>();

	private final Map<String, kd.bos.form.control.EntryState> entryStates = new HashMap<>();

	/** The client-side state (focus, selected rows) of an entry grid. */
	public kd.bos.form.control.EntryState getEntryState(String entryKey) {
		return entryStates.computeIfAbsent(entryKey, k -> new kd.bos.form.control.EntryState());
	}

	public void appendRow(String entryKey, List<Object> rowValues) {
		appendedRows.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(rowValues);
	}

	public List<List<Object>> getAppendedRows(String entryKey) {
		return appendedRows.getOrDefault(entryKey, new ArrayList<>());
	}
}
