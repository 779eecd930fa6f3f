// Stand-in for the data-control service's ExpressionUtils (maker's other app, mpscmm msbd): a
// strategy expression joins scheme numbers with "&" (and), "|" (or) and brackets.
package kd.mpscmm.msbd.datacontrol.business.untils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtils {
	private static final Pattern TOKEN = Pattern.compile("[()&|]|[^()&|\\s]+");

	/** The brackets, operators and scheme numbers of an expression. */
	public static List<String> tokens(String expression) {
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(expression == null ? "" : expression);
		while (m.find()) {
			tokens.add(m.group());
		}
		return tokens;
	}

	private static boolean isOp(String token) {
		return "&".equals(token) || "|".equals(token);
	}

	/** The expression without a scheme number, its operator and brackets left empty. */
	public static String removeString(String expression, String schemeNum) {
		List<String> t = tokens(expression);
		t.removeIf(schemeNum::equals);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < t.size() && !changed; i++) {
				String prev = i > 0 ? t.get(i - 1) : null;
				String next = i + 1 < t.size() ? t.get(i + 1) : null;
				if (isOp(t.get(i)) && (prev == null || "(".equals(prev) || isOp(prev) || next == null || ")".equals(next))) {
					t.remove(i);
					changed = true;
				} else if ("(".equals(t.get(i)) && ")".equals(next)) {
					t.remove(i + 1);
					t.remove(i);
					changed = true;
				}
			}
		}
		return String.join("", t);
	}
}
