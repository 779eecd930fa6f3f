// Stand-in for the host platform's CRCondition: a conversion-rule formula, kept as JSON; its
// expression is the formula text.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private String expression;

	private kd.bos.entity.filter.FilterCondition filterCondition;
	private String exprTran;

	/** The condition's filter rows. */
	public kd.bos.entity.filter.FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(kd.bos.entity.filter.FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	/** The formula as text shown to the user. */
	public String getExprTran() {
		return exprTran;
	}

	public void setExprTran(String exprTran) {
		this.exprTran = exprTran;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
