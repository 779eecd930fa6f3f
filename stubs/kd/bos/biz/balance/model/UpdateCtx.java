// Stand-in for the host platform's UpdateCtx: one balance update request (operation, bill entity,
// bill ids and, optionally, the rules to apply).
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UpdateCtx {
	private final String operation;
	private final String entityNumber;
	private final Set<Object> billIds;
	private final List<String> ruleIds = new ArrayList<>();

	public UpdateCtx(String operation, String entityNumber, Set<Object> billIds) {
		this.operation = operation;
		this.entityNumber = entityNumber;
		this.billIds = billIds;
	}

	public UpdateCtx(String operation, String entityNumber, Set<Object> billIds, List<String> ruleIds) {
		this(operation, entityNumber, billIds);
		this.ruleIds.addAll(ruleIds);
	}

	public String getOperation() {
		return operation;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Set<Object> getBillIds() {
		return billIds;
	}

	public List<String> getRuleIds() {
		return ruleIds;
	}
}
