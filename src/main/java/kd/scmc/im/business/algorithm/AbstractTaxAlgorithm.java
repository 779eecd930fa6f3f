/*
 * Computes a bill's price, discount, tax, total and local-currency fields row by row, through four
 * abstract get/set accessors that subclasses bind to a form model or a bill data package. The
 * entry points calByEntryChange and calByChange decide which side leads, price or tax-inclusive
 * price, and then call calRow. calRow derives the other price, the discount and the amount split,
 * then calls calActualPriceAndLocal for the actual prices and local amounts. Every rounding step
 * reads the shared precision fields. So initPrecision must run once the accessors can read the
 * header currencies, and again whenever a currency changes.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 价税计算器：由数量、单价/含税单价、税率、折扣算出实际单价、折扣额、金额、税额、价税合计和本位币金额。
 * 表头含税(istax)时以含税单价为准，否则以单价为准；单价、金额按结算币别的单价、金额精度，
 * 本位币金额按本位币(currency)的金额精度，由汇率(exchangerate)按报价方式(quotation)折算。
 * 取值、赋值由子类对表单模型或单据数据包实现。
 */
public abstract class AbstractTaxAlgorithm {

	/** 单价、金额所用的币别字段 */
	protected String currencyKey = "settlecurrency";

	/** 币别为空时：单价10位，金额2位 */
	protected int pricePrecision = 10;

	/**
	 * Used for discount, amount and tax rounding, while curAmountPrecision is the separate scale
	 * for the local currency named "currency".
	 */
	protected int amountPrecision = 2;

	protected int curAmountPrecision = 2;

	/**
	 * Header accessors take a field key, and the rowIndex overloads address an entry row counted
	 * from 0, as the loops up to getEntrySize() pass it.
	 */
	public abstract void setValue(String key, Object value);

	public abstract void setValue(String key, Object value, int rowIndex);

	public abstract Object getValue(String key);

	public abstract Object getValue(String key, int rowIndex);

	protected abstract int getEntrySize();

	protected abstract String getEntityName();

	/**
	 * Reads both header currencies; an empty currency keeps whatever precision is already set
	 * rather than restoring the defaults.
	 */
	public void initPrecision() {
		DynamicObject currency = (DynamicObject) getValue(currencyKey);
		if (currency != null) {
			pricePrecision = currency.getInt("priceprecision");
			amountPrecision = currency.getInt("amtprecision");
		}
		DynamicObject localCurrency = (DynamicObject) getValue("currency");
		if (localCurrency != null) {
			curAmountPrecision = localCurrency.getInt("amtprecision");
		}
	}

	/**
	 * 分录字段变化后重算该行；返回false表示该字段不参与计算
	 */
	public boolean calByEntryChange(String field, int rowIndex) {
		switch (field) {
			// Copies the rate value from the chosen tax-rate record into taxrate, or zero when the
			// record is cleared, then falls through to a full row recalculation.
			case "taxrateid":
				DynamicObject taxRate = (DynamicObject) getValue("taxrateid", rowIndex);
				setValue("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"), rowIndex);
				break;
			// After the price is back-solved, calRow recomputes the row from that price, so the
			// stored amount is re-derived from qty and the rounded price.
			case "amount":
			case "amountandtax":
				// 录入金额(价税合计)时反算单价(含税单价)
				setPriceByAmount(field, rowIndex);
				break;
			case "taxamount":
				// 手工改税额：含税时金额=价税合计-税额，否则价税合计=金额+税额
				BigDecimal tax = getDecimal(getValue("taxamount", rowIndex));
				if (isTax()) {
					setValue("amount", getDecimal(getValue("amountandtax", rowIndex)).subtract(tax), rowIndex);
				} else {
					setValue("amountandtax", getDecimal(getValue("amount", rowIndex)).add(tax), rowIndex);
				}
				// Returns without calRow so the edited tax is kept; only the actual prices and
				// local amounts follow it.
				calActualPriceAndLocal(rowIndex);
				return true;
			case "qty":
			case "price":
			case "priceandtax":
			case "taxrate":
			case "discounttype":
			case "discountrate":
			case "discountamount":
				break;
			// Any other field leaves the row untouched.
			default:
				return false;
		}
		// price or amount edits lead by price, and priceandtax or amountandtax edits lead by
		// tax-inclusive price. Every other listed field leads by the side the header istax
		// selects; for example, a qty edit on a tax-inclusive bill keeps priceandtax and
		// re-derives price.
		boolean byPrice = "price".equals(field) || "amount".equals(field)
				|| (!"priceandtax".equals(field) && !"amountandtax".equals(field) && !isTax());
		calRow(rowIndex, byPrice);
		return true;
	}

	/**
	 * 表头字段变化后重算所有行；返回false表示该字段不参与计算
	 */
	public boolean calByChange(String field) {
		// A currency change reloads precision before rescaling every row, and istax, exchangerate
		// and quotation only recalculate. Any other header field returns false without touching
		// rows.
		if (currencyKey.equals(field) || "currency".equals(field)) {
			initPrecision();
		} else if (!"istax".equals(field) && !"exchangerate".equals(field) && !"quotation".equals(field)) {
			return false;
		}
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			// Rows lead by price on tax-exclusive bills and by tax-inclusive price on
			// tax-inclusive bills.
			calRow(i, !isTax());
		}
		return true;
	}

	/**
	 * 重算一行。byPrice为true时以单价为准算含税单价，否则反之；折扣按含税时的含税单价、不含税时的单价计算
	 */
	protected void calRow(int rowIndex, boolean byPrice) {
		// The tax rate is stored as a percentage; dividing by 100 always terminates, so no scale
		// is needed, and 13 becomes 0.13.
		BigDecimal rate = getDecimal(getValue("taxrate", rowIndex)).divide(BigDecimalConstants.ONEHUNDRED);
		BigDecimal price = getDecimal(getValue("price", rowIndex));
		BigDecimal priceAndTax = getDecimal(getValue("priceandtax", rowIndex));
		if (byPrice) {
			// For example, price 100 at 13% gives priceandtax 113 at price precision.
			priceAndTax = round(price.multiply(BigDecimal.ONE.add(rate)), pricePrecision);
			setValue("priceandtax", priceAndTax, rowIndex);
		} else {
			// The reverse division keeps 20 digits before rounding to price precision, for example
			// 113 / 1.13 = 100.
			price = price(priceAndTax.divide(BigDecimal.ONE.add(rate), 20, RoundingMode.HALF_UP));
			setValue("price", price, rowIndex);
		}

		boolean isTax = isTax();
		BigDecimal qty = getDecimal(getValue("qty", rowIndex));
		// The discount base is qty times the leading-side price: tax-inclusive price on
		// tax-inclusive bills, otherwise price.
		BigDecimal gross = qty.multiply(isTax ? priceAndTax : price);
		String discountType = (String) getValue("discounttype", rowIndex);
		BigDecimal discountRate = getDecimal(getValue("discountrate", rowIndex));
		BigDecimal discount = BigDecimal.ZERO;
		// DISRATE takes a percentage of gross, UNITDIS multiplies qty by discountrate, and DISAMT
		// keeps the typed discountamount. Any other type resets the discount to zero.
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discount = round(gross.multiply(discountRate).divide(BigDecimalConstants.ONEHUNDRED), amountPrecision);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			discount = round(qty.multiply(discountRate), amountPrecision);
		} else if (DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
			discount = getDecimal(getValue("discountamount", rowIndex));
		}
		setValue("discountamount", discount, rowIndex);

		// net is the total on the leading side; for qty 2 at tax-inclusive price 113 and 13%, net
		// is 226.00, tax is 226 x 0.13 / 1.13 = 26.00 and amount is 200.00.
		BigDecimal net = round(gross.subtract(discount), amountPrecision);
		if (isTax) {
			BigDecimal tax = round(net.multiply(rate).divide(BigDecimal.ONE.add(rate), 20, RoundingMode.HALF_UP),
					amountPrecision);
			setValue("amountandtax", net, rowIndex);
			setValue("taxamount", tax, rowIndex);
			setValue("amount", net.subtract(tax), rowIndex);
		} else {
			// Tax-exclusive case: qty 2 at price 100 and 13% gives amount 200.00, tax 26.00 and
			// amountandtax 226.00.
			BigDecimal tax = round(net.multiply(rate), amountPrecision);
			setValue("amount", net, rowIndex);
			setValue("taxamount", tax, rowIndex);
			setValue("amountandtax", net.add(tax), rowIndex);
		}
		calActualPriceAndLocal(rowIndex);
	}

	/**
	 * 实际单价=金额/数量，实际含税单价=价税合计/数量（数量为0时同单价、含税单价）；本位币金额
	 */
	private void calActualPriceAndLocal(int rowIndex) {
		BigDecimal qty = getDecimal(getValue("qty", rowIndex));
		BigDecimal amount = getDecimal(getValue("amount", rowIndex));
		BigDecimal amountAndTax = getDecimal(getValue("amountandtax", rowIndex));
		// With zero quantity the division would fail, so the actual prices copy the entered prices
		// instead.
		boolean noQty = qty.signum() == 0;
		setValue("actualprice", noQty ? getDecimal(getValue("price", rowIndex)) : price(amount.divide(qty, 20,
				RoundingMode.HALF_UP)), rowIndex);
		setValue("actualtaxprice", noQty ? getDecimal(getValue("priceandtax", rowIndex))
				: price(amountAndTax.divide(qty, 20, RoundingMode.HALF_UP)), rowIndex);

		// Amount and tax are converted separately and curamountandtax is their local sum, so the
		// three local fields add up exactly after rounding.
		BigDecimal curAmount = toLocal(amount);
		BigDecimal curTaxAmount = toLocal(getDecimal(getValue("taxamount", rowIndex)));
		setValue("curamount", curAmount, rowIndex);
		setValue("curtaxamount", curTaxAmount, rowIndex);
		setValue("curamountandtax", curAmount.add(curTaxAmount), rowIndex);
	}

	/**
	 * 由录入的金额(价税合计)加回折扣，除以数量得单价(含税单价)；数量为0时不反算
	 */
	private void setPriceByAmount(String amountKey, int rowIndex) {
		BigDecimal qty = getDecimal(getValue("qty", rowIndex));
		// Zero quantity leaves the price as it is, and the caller still runs calRow from the
		// existing price.
		if (qty.signum() == 0) {
			return;
		}
		BigDecimal gross = getDecimal(getValue(amountKey, rowIndex));
		String discountType = (String) getValue("discounttype", rowIndex);
		BigDecimal discountRate = getDecimal(getValue("discountrate", rowIndex));
		// A 100% rate is skipped because 100 - rate would be zero. For example, amount 180 at 10%
		// gives gross 180 x 100 / 90 = 200, and qty 2 then gives price 100.
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)
				&& discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) != 0) {
			gross = gross.multiply(BigDecimalConstants.ONEHUNDRED)
					.divide(BigDecimalConstants.ONEHUNDRED.subtract(discountRate), 20, RoundingMode.HALF_UP);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
				|| DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
			gross = gross.add(getDecimal(getValue("discountamount", rowIndex)));
		}
		// An amount edit sets price; an amountandtax edit sets priceandtax.
		setValue("amount".equals(amountKey) ? "price" : "priceandtax", price(gross.divide(qty, 20,
				RoundingMode.HALF_UP)), rowIndex);
	}

	/**
	 * 结算金额折算为本位币：报价方式为间接报价("1")时除以汇率，否则乘以汇率；汇率为空或0时按1
	 */
	private BigDecimal toLocal(BigDecimal amount) {
		// For example, amount 100 at rate 7 gives 14.29 at two decimals when quotation is "1", and
		// 700.00 for any other value.
		BigDecimal exchangeRate = getDecimal(getValue("exchangerate"));
		if (exchangeRate.signum() == 0) {
			exchangeRate = BigDecimal.ONE;
		}
		BigDecimal local = "1".equals(getValue("quotation"))
				? amount.divide(exchangeRate, 20, RoundingMode.HALF_UP) : amount.multiply(exchangeRate);
		return round(local, curAmountPrecision);
	}

	protected boolean isTax() {
		// Only a Boolean true counts; null or any non-Boolean value means tax-exclusive.
		return Boolean.TRUE.equals(getValue("istax"));
	}

	private BigDecimal price(BigDecimal value) {
		return round(value, pricePrecision);
	}

	protected static BigDecimal round(BigDecimal value, int precision) {
		return value.setScale(precision, RoundingMode.HALF_UP);
	}

	protected static BigDecimal getDecimal(Object value) {
		// null and the empty string read as zero; other values are parsed through toString, so a
		// non-numeric value throws NumberFormatException.
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}
