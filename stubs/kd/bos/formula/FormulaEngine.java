// Stand-in for the host platform's FormulaEngine: evaluates a formula on the values of its
// variables (a basedata value by its id). The formula is run as an expression of the stand-in Algo DataSet (H2) on one row that
// holds the variables; "==" is read as "=".
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormulaEngine {
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\d[\\w.]*|([\\p{L}_][\\w.]*)(\\s*\\()?");
	private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("and", "or", "not", "is", "null",
			"in", "like", "case", "when", "then", "else", "end", "true", "false", "between"));

	/** The variable names of a formula: names that are no keyword, literal or function. */
	public static String[] extractVariables(String expression) {
		Set<String> names = new LinkedHashSet<>();
		Matcher m = TOKEN.matcher(expression == null ? "" : expression);
		while (m.find()) {
			if (m.group(1) != null && m.group(2) == null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
				names.add(m.group(1));
			}
		}
		return names.toArray(new String[0]);
	}

	public static Object execExcelFormula(String expression, Map<String, Object> params) {
		List<String> names = new ArrayList<>(params.keySet());
		Object[] row = new Object[names.size() + 1];
		List<Object[]> rows = new ArrayList<>();
		rows.add(row);
		Field[] fields = new Field[row.length];
		for (int i = 0; i < names.size(); i++) {
			Object v = params.get(names.get(i));
			row[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
			fields[i] = new Field(names.get(i), QueryServiceHelper.typeOf(rows, i));
		}
		fields[names.size()] = new Field("formula_row", null);
		String expr = expression.replace("==", "=");
		try (DataSet ds = new ListDataSet(new RowMeta(fields), rows).addField(expr, "formula_value")) {
			return ds.next().get("formula_value");
		}
	}
}
