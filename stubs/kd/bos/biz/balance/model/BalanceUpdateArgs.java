// Stand-in for the host platform's BalanceUpdateArgs: what a balance update did, handed to the
// balance table's plug-in after the update.
package kd.bos.biz.balance.model;

import java.util.Set;

public class BalanceUpdateArgs {
	private final BalanceTB balanceTB;
	private final String operation;
	private final Set<Object> billIds;

	public BalanceUpdateArgs(BalanceTB balanceTB, String operation, Set<Object> billIds) {
		this.balanceTB = balanceTB;
		this.operation = operation;
		this.billIds = billIds;
	}

	public BalanceTB getBalanceTB() {
		return balanceTB;
	}

	public String getOperation() {
		return operation;
	}

	public Set<Object> getBillIds() {
		return billIds;
	}
}
