// Stand-in for the host platform's BFRow: a bill row reached by conversion (getId) and the row it
// was converted from directly (getSId).
package kd.bos.entity.botp.runtime;

public class BFRow {
	private final BFRowId id;
	private final BFRowId sId;

	public BFRow(BFRowId id, BFRowId sId) {
		this.id = id;
		this.sId = sId;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sId;
	}
}
