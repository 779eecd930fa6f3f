/*
 * Row mapper over on-hand inventory rows that copies each row and writes five ranking columns:
 * priority, supplypriority, invstatuspriority, invtypepriority and supplyorder. The values come
 * from the supply policy and the optional supply relation. The input row meta is kept, so all five
 * columns must already exist in it.
 */
package kd.scmc.im.business.balanceinv.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;

/**
 * 计算即时库存的排序值：库存类型、库存状态、库存组织、仓库的策略优先级及供应组织在供应关系中的顺序，未设置的为-1
 */
public class MatchOrderCalFunc extends MapFunction {
	private static final long serialVersionUID = 1L;
	private SupplyPolicy supplyPolicy;
	private RowMeta rowMeta;
	private SupplyRelation supplyRelation;

	public MatchOrderCalFunc(SupplyPolicy supplyPolicy, RowMeta rowMeta, SupplyRelation supplyRelation) {
		this.supplyPolicy = supplyPolicy;
		this.rowMeta = rowMeta;
		this.supplyRelation = supplyRelation;
	}

	@Override
	public Object[] map(Row row) {
		Object[] values = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(i);
		}
		Object stockOrg = value(row, "entryentity.stockorg");
		// The stock-org order comes from the policy's storage order map, and an org missing from
		// the map gets -1.
		Integer storageOrder = supplyPolicy.getStorageOrderMap().get(stockOrg);
		values[rowMeta.getFieldIndex("priority")] = storageOrder == null ? -1 : storageOrder;
		// Warehouse, status and type priorities are whatever the policy returns for the looked-up
		// values, which may be null when a column is unmapped.
		values[rowMeta.getFieldIndex("supplypriority")] = supplyPolicy.getWarehousePriority(stockOrg,
				value(row, "entryentity.stock"));
		values[rowMeta.getFieldIndex("invstatuspriority")] = supplyPolicy
				.getInvStatusPriority(value(row, "entryentity.stockstatus"));
		values[rowMeta.getFieldIndex("invtypepriority")] = supplyPolicy
				.getInvTypePriority(value(row, "entryentity.stocktype"));
		// Without a supply relation, or when the relation does not list the org, supplyorder is
		// -1.
		Integer supplyOrder = supplyRelation == null ? null
				: supplyRelation.getSupplyOrg2OrderMap().get(value(row, "entryentity.supplyorgunit"));
		values[rowMeta.getFieldIndex("supplyorder")] = supplyOrder == null ? -1 : supplyOrder;
		return values;
	}

	/** The field's value, null when the supply source does not map the field. */
	private Object value(Row row, String field) {
		int index = rowMeta.getFieldIndex(field, false);
		return index < 0 ? null : row.get(index);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
