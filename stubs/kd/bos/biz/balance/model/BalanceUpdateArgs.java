// Stand-in for the host platform's BalanceUpdateArgs: what a balance update did, handed to the
// balance table's plug-in after the update.
package kd.bos.biz.balance.model;

import java.util.Set;

public class BalanceUpdateArgs {
	private final BalanceTB balanceTB;

	/** The stand-in keeps the balance table; the request (operation, bill ids) is given by setCtx. */
	public BalanceUpdateArgs(BalanceTB balanceTB, String operation, Set<Object> billIds) {
		this.balanceTB = balanceTB;
	}

	private UpdateRule rule;
	private UpdateCtx ctx;
	private long updateTime = -1;
	private kd.bos.orm.query.QFilter updatingBalFs;

	/** The rule being applied, the request, its time stamp (-1: none) and the filter of the balance
	 * rows being updated: host data that the engine sets before calling the plug-ins. */
	public UpdateRule getRule() {
		return rule;
	}

	public void setRule(UpdateRule rule) {
		this.rule = rule;
	}

	public UpdateCtx getCtx() {
		return ctx;
	}

	public void setCtx(UpdateCtx ctx) {
		this.ctx = ctx;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	private final java.util.List<java.util.Map<String, Object>> snapRows = new java.util.ArrayList<>();

	/** Host data: one row of the update's snapshot, a bill row that changed the balance row "fkeycol". */
	public void addSnapRow(java.util.Map<String, Object> row) {
		snapRows.add(row);
	}

	/** The snapshot rows of the given balance rows (keycols) with the fields asked for; a filter, if given, on those fields. */
	public kd.bos.algo.DataSet getUpdatedSnapData(String[] fields, kd.bos.orm.query.QFilter filter, String[] keyCols) {
		java.util.Set<String> keys = new java.util.HashSet<>(java.util.Arrays.asList(keyCols));
		java.util.List<Object[]> rows = new java.util.ArrayList<>();
		for (java.util.Map<String, Object> snap : snapRows) {
			if (keys.contains(String.valueOf(snap.get("fkeycol")))) {
				Object[] row = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					row[i] = snap.get(fields[i]);
				}
				rows.add(row);
			}
		}
		kd.bos.algo.Field[] meta = new kd.bos.algo.Field[fields.length];
		for (int i = 0; i < fields.length; i++) {
			meta[i] = new kd.bos.algo.Field(fields[i], kd.bos.servicehelper.QueryServiceHelper.typeOf(rows, i));
		}
		kd.bos.algo.DataSet ds = new kd.bos.algo.ListDataSet(new kd.bos.algo.RowMeta(meta), rows);
		return filter == null ? ds : ds.filter(filter.toString());
	}

	public kd.bos.orm.query.QFilter getUpdatingBalFs() {
		return updatingBalFs;
	}

	public void setUpdatingBalFs(kd.bos.orm.query.QFilter updatingBalFs) {
		this.updatingBalFs = updatingBalFs;
	}

	public BalanceTB getBalanceTB() {
		return balanceTB;
	}
}
