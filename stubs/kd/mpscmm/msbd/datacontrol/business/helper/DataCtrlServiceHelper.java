// Stand-in for the data-control service's DataCtrlServiceHelper (maker's other app, mpscmm msbd):
// answers from the schemes in the store. A scheme allows the values of its data field in the rows
// of its model entity that match the parameters given for it (a collection matches any of its
// values; a parameter not given does not restrict). An expression combines schemes from left to
// right ("&": both, "|": either), brackets first.
package kd.mpscmm.msbd.datacontrol.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.untils.ExpressionUtils;

public class DataCtrlServiceHelper {
	public static final String ALLOW_DATA = "ALLOW_DATA";

	public static DynamicObject loadScheme(String number) {
		return BusinessDataServiceHelper.loadSingle("msbd_datactrlscheme", null,
				new QFilter("number", "=", number).toArray());
	}

	/** {"ALLOW_DATA": the ids the expression allows}. */
	public static Map<String, Set<Long>> getCtrlDataByScheme(Map<String, Map<String, Object>> params, String expression) {
		Map<String, Set<Long>> result = new HashMap<>();
		result.put(ALLOW_DATA, allowed(params, expression));
		return result;
	}

	public static QFilter getQfilterByScheme(Map<String, Map<String, Object>> params, String property, String expression) {
		return new QFilter(property, "in", allowed(params, expression));
	}

	/** Each data id to whether the expression allows it. */
	public static Map<Long, Boolean> checkDataByScheme(Map<String, Map<String, Object>> params, Set<Long> dataIds,
			String expression) {
		Set<Long> allowed = allowed(params, expression);
		Map<Long, Boolean> result = new HashMap<>();
		for (Long id : dataIds) {
			result.put(id, allowed.contains(id));
		}
		return result;
	}

	private static Set<Long> allowed(Map<String, Map<String, Object>> params, String expression) {
		List<String> tokens = ExpressionUtils.tokens(expression);
		int[] pos = { 0 };
		return evaluate(tokens, pos, params);
	}

	private static Set<Long> evaluate(List<String> tokens, int[] pos, Map<String, Map<String, Object>> params) {
		Set<Long> result = operand(tokens, pos, params);
		while (pos[0] < tokens.size() && !")".equals(tokens.get(pos[0]))) {
			String op = tokens.get(pos[0]++);
			Set<Long> right = operand(tokens, pos, params);
			if ("&".equals(op)) {
				result.retainAll(right);
			} else {
				result.addAll(right);
			}
		}
		return result;
	}

	private static Set<Long> operand(List<String> tokens, int[] pos, Map<String, Map<String, Object>> params) {
		if (pos[0] >= tokens.size()) {
			throw new KDBizException("incomplete data control expression " + tokens);
		}
		String token = tokens.get(pos[0]++);
		if ("(".equals(token)) {
			Set<Long> inner = evaluate(tokens, pos, params);
			pos[0]++;
			return inner;
		}
		return schemeData(token, params.get(token));
	}

	private static Set<Long> schemeData(String number, Map<String, Object> param) {
		DynamicObject scheme = loadScheme(number);
		if (scheme == null) {
			throw new KDBizException("data control scheme " + number + " does not exist");
		}
		CtrlSchemeInfo info = new CtrlSchemeInfo(scheme);
		QFilter filter = new QFilter("1", "=", 1);
		for (String p : info.getBillFields().keySet()) {
			Object v = param == null ? null : param.get(p);
			if (v != null) {
				boolean many = v instanceof Collection || v.getClass().isArray();
				filter.and(p, many ? "in" : "=", v);
			}
		}
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(info.getModelEntity(), info.getDataField() + " as data",
				filter.toArray())) {
			ids.add(row.getLong("data"));
		}
		return ids;
	}
}
