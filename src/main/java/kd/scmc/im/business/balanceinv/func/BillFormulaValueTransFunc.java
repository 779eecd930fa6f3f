/*
 * Row mapper that copies each row and overwrites formula targets with FormulaEngine's Excel-style
 * evaluation, keeping the input row meta.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.formula.FormulaEngine;

/**
 * 按字段映射中的公式计算目标字段的值：公式变量取自查询中以"变量_XX"别名取出的源字段值
 */
public class BillFormulaValueTransFunc extends MapFunction {
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	// 目标字段 -> 公式
	private Map<String, String> targetFormulaMap;

	public BillFormulaValueTransFunc(RowMeta rowMeta, Map<String, String> targetFormulaMap) {
		this.rowMeta = rowMeta;
		this.targetFormulaMap = targetFormulaMap;
	}

	@Override
	public Object[] map(Row row) {
		Object[] values = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(i);
		}
		for (Map.Entry<String, String> formula : targetFormulaMap.entrySet()) {
			int index = rowMeta.getFieldIndex(formula.getKey(), false);
			// Targets missing from the row meta are skipped, so the result meta never changes.
			if (index < 0) {
				continue;
			}
			Map<String, Object> params = new HashMap<>();
			for (String variable : FormulaEngine.extractVariables(formula.getValue())) {
				// Variable qty is read from column qty_XX, and a missing column passes null.
				// Variables come from the input row, so one formula never sees another formula's
				// result.
				int varIndex = rowMeta.getFieldIndex(variable + "_XX", false);
				params.put(variable, varIndex < 0 ? null : row.get(varIndex));
			}
			values[index] = FormulaEngine.execExcelFormula(formula.getValue(), params);
		}
		return values;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
