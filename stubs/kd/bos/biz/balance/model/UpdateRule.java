// Stand-in for the host platform's UpdateRule: how one bill entity updates one balance table. Rules
// are host data that the caller puts in (UpdateRuleCache.register).
package kd.bos.biz.balance.model;

import java.util.HashMap;
import java.util.Map;

public class UpdateRule {
	private String id;
	private String entityNumber;
	private String balTB;
	private boolean enable = true;
	private String periodPolicy;
	private Map<String, String> srcColFullNameMap = new HashMap<>();
	private Map<String, String> targetSrcColMap = new HashMap<>();
	private Map<String, String> periodColMap = new HashMap<>();
	private Map<String, String> logicColMap = new HashMap<>();

	public UpdateRule(String id, String entityNumber, String balTB) {
		this.id = id;
		this.entityNumber = entityNumber;
		this.balTB = balTB;
	}

	public String getId() {
		return id;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getBalTB() {
		return balTB;
	}

	private BalanceTB balanceTB;

	/** The balance table this rule updates (host data; by default one named after getBalTB()). */
	public BalanceTB getBalanceTB() {
		if (balanceTB == null) {
			balanceTB = new BalanceTB(balTB, null);
		}
		return balanceTB;
	}

	public void setBalanceTB(BalanceTB balanceTB) {
		this.balanceTB = balanceTB;
	}

	private int updateType = 1;
	private java.util.List<String> updateKeyCol = new java.util.ArrayList<>();
	private kd.bos.orm.query.QFilter filter;

	/** Direction of the update: 1 adds to the balance, -1 takes from it. */
	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	/** The balance-table columns that key a balance row. */
	public java.util.List<String> getUpdateKeyCol() {
		return updateKeyCol;
	}

	/** The condition a bill must meet to update the balance (null: every bill). */
	public kd.bos.orm.query.QFilter getFilter() {
		return filter;
	}

	public void setFilter(kd.bos.orm.query.QFilter filter) {
		this.filter = filter;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getPeriodPolicy() {
		return periodPolicy;
	}

	public void setPeriodPolicy(String periodPolicy) {
		this.periodPolicy = periodPolicy;
	}

	/** Source column key to its full name (with entry prefix) on the bill. */
	public Map<String, String> getSrcColFullNameMap() {
		return srcColFullNameMap;
	}

	/** Balance-table column to the source column key that feeds it. */
	public Map<String, String> getTargetSrcColMap() {
		return targetSrcColMap;
	}

	public Map<String, String> getPeriodColMap() {
		return periodColMap;
	}

	/** Logical column to its source column. */
	public Map<String, String> getLogicColMap() {
		return logicColMap;
	}
}
