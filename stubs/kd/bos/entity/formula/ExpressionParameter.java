// Stand-in for the host platform's ExpressionParameter: a formula with the row model its
// variables are read from, the active row and the function library.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
	private final String expression;
	private final RowDataModel rowDataModel;
	private DynamicObject activeRow;

	public ExpressionParameter(String expression, RowDataModel rowDataModel) {
		this.expression = expression;
		this.rowDataModel = rowDataModel;
	}

	public String getExpression() {
		return expression;
	}

	public RowDataModel getRowDataModel() {
		return rowDataModel;
	}

	/** The function library; the stand-in's formulas use the functions of its expression engine. */
	public void setFcunLib(FunctionManage funcLib) {
	}

	public DynamicObject getActiveRow() {
		return activeRow;
	}

	public void setActiveRow(DynamicObject activeRow) {
		this.activeRow = activeRow;
	}
}
