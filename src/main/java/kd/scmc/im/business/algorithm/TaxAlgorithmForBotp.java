/*
 * Binds the calculator's accessors to one bill DynamicObject: header keys read and write the bill,
 * and row keys read and write its "billentry" collection. reCalFields reruns calRow on every row,
 * leading by tax-inclusive price when istax is set.
 */
package kd.scmc.im.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实时计算器的单据数据包模式（单据转换后）：按数据包的值重算每一行
 */
public class TaxAlgorithmForBotp extends AbstractTaxAlgorithm {

	protected DynamicObject bill;

	public TaxAlgorithmForBotp(DynamicObject bill) {
		this(bill, "settlecurrency");
	}

	/**
	 * bill and currencyKey are assigned before initPrecision because it reads the currency through
	 * getValue.
	 */
	protected TaxAlgorithmForBotp(DynamicObject bill, String currencyKey) {
		this.bill = bill;
		this.currencyKey = currencyKey;
		this.initPrecision();
	}

	/**
	 * 含税时以含税单价为准，否则以单价为准，重算所有分录行
	 */
	public void reCalFields() {
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			calRow(i, !isTax());
		}
	}

	@Override
	public void setValue(String key, Object value) {
		bill.set(key, value);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		bill.getDynamicObjectCollection("billentry").get(rowIndex).set(key, value);
	}

	@Override
	public Object getValue(String key) {
		return bill.get(key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		return bill.getDynamicObjectCollection("billentry").get(rowIndex).get(key);
	}

	@Override
	protected int getEntrySize() {
		return bill.getDynamicObjectCollection("billentry").size();
	}

	@Override
	protected String getEntityName() {
		return bill.getDataEntityType().getName();
	}
}
