// Stand-in for the host platform's balance engine. An update records what it was asked to do
// (operation, bill entity, bill ids, rules) where a caller can read it, and fails on an unknown
// rule or a rule of another bill entity.
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.exception.KDBizException;

public class BalanceUpdateManager {
	private static final List<UpdateCtx> DONE = Collections.synchronizedList(new ArrayList<>());

	public static void doUpdate(UpdateCtx ctx) {
		for (String ruleId : ctx.getRuleIds()) {
			UpdateRule rule = UpdateRuleCache.getUpdateRule(ruleId);
			if (rule == null || !rule.getEntityNumber().equals(ctx.getEntityNumber())) {
				throw new KDBizException("balance update rule " + ruleId + " does not exist for "
						+ ctx.getEntityNumber());
			}
		}
		DONE.add(ctx);
	}

	/** The update rules of a balance table (host data in UpdateRuleCache). */
	public static List<UpdateRule> loadUpdateRule(String balTB) {
		return UpdateRuleCache.getUpdateRuleByBal(balTB, null);
	}

	/** The updates done so far, oldest first. */
	public static List<UpdateCtx> getDoneUpdates() {
		return new ArrayList<>(DONE);
	}
}
