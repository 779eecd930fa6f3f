// Stand-in for the host platform's CheckDimObjParam: one record of a batch permission check, with
// its dimension org.
package kd.bos.permission.model;

import java.io.Serializable;

public class CheckDimObjParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object id;
	private Long dimensionOrg;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Long getDimensionOrg() {
		return dimensionOrg;
	}

	public void setDimensionOrg(Long dimensionOrg) {
		this.dimensionOrg = dimensionOrg;
	}

	/** The stand-in checks the dimension org only. */
	public void setAssistDimensionOrg(Long assistDimensionOrg) {
	}
}
