/*
 * Evaluates an Excel-style formula against one entry row, reading each variable's value from the
 * row data model.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;

/**
 * 表达式计算辅助类：按当前行取表达式变量的值并计算
 */
public class CalcExprHelper {

    /**
     * @param param 表达式、行模型及当前行
     * @return 表达式的值；表达式为空时视为条件成立，返回true
     */
    public static Object getExpressionValue(ExpressionParameter param) {
        String expression = param.getExpression();
        if (StringUtils.isBlank(expression)) {
            return Boolean.TRUE;
        }
        RowDataModel rowDataModel = param.getRowDataModel();
        // The row context is set before any variable is read, so every variable resolves against
        // the active row.
        rowDataModel.setRowContext(param.getActiveRow());
        String[] variables = FormulaEngine.extractVariables(expression);
        Map<String, Object> values = new HashMap<>(variables.length);
        // For an expression such as qty*price, both names are extracted and read from that row,
        // then passed to the engine as a name-to-value map.
        for (String variable : variables) {
            values.put(variable, rowDataModel.getValue(variable));
        }
        return FormulaEngine.execExcelFormula(expression, values);
    }
}
