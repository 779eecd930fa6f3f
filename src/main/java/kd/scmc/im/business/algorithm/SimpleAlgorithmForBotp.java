/*
 * Overrides reCalFields so that each entry row gets only amount = qty x price, rounded to the
 * amount precision of the currency field chosen at construction. Tax, discount, actual price and
 * local fields are left as they are.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 不含税单据（其他出入库、生产入库、领料出库、调拨等）转换后的计算：金额=数量×单价，按所给币别的金额精度
 */
public class SimpleAlgorithmForBotp extends TaxAlgorithmForBotp {

	/**
	 * Defaults to the "currency" header field for precision.
	 */
	public SimpleAlgorithmForBotp(DynamicObject bill) {
		super(bill, "currency");
	}

	public SimpleAlgorithmForBotp(DynamicObject bill, String currencyKey) {
		super(bill, currencyKey);
	}

	@Override
	public void reCalFields() {
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			BigDecimal qty = getDecimal(getValue("qty", i));
			BigDecimal price = getDecimal(getValue("price", i));
			setValue("amount", round(qty.multiply(price), amountPrecision), i);
		}
	}
}
