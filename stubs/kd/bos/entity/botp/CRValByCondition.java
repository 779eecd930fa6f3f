// Stand-in for the host platform's CRValByCondition: one conditional value of a conversion rule
// field, with the formula giving the value.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRValByCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private CRCondition formula;

	public CRCondition getFormula() {
		return formula;
	}

	public void setFormula(CRCondition formula) {
		this.formula = formula;
	}
}
