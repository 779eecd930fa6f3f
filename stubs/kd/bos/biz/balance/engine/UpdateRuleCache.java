// Stand-in for the host platform's UpdateRuleCache: the update rules, host data put in by the
// caller.
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;

public class UpdateRuleCache {
	private static final Map<String, UpdateRule> RULES = new ConcurrentHashMap<>();

	/** Host data: removes every rule. */
	public static void clear() {
		RULES.clear();
	}

	/** Host data: puts a rule in. */
	public static void register(UpdateRule rule) {
		RULES.put(rule.getId(), rule);
	}

	public static UpdateRule getUpdateRule(String ruleId) {
		return RULES.get(ruleId);
	}

	public static List<UpdateRule> getUpdateRuleByBal(String balTB, IRuleFilter filter) {
		List<UpdateRule> rules = new ArrayList<>();
		for (UpdateRule rule : RULES.values()) {
			if (balTB.equals(rule.getBalTB()) && (filter == null || filter.filter(rule))) {
				rules.add(rule);
			}
		}
		return rules;
	}
}
