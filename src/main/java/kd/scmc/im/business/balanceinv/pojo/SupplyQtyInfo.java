/*
 * Holds one supply entry's available quantities in base, transaction and auxiliary units, each
 * starting at zero, plus a link to the safety-stock data it shares with other supplies.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 供应分录的可供数量：基本数量、数量、辅助数量，及所属维度的安全库存信息
 */
public class SupplyQtyInfo {
	private BigDecimal baseQty = BigDecimal.ZERO;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal qty2nd = BigDecimal.ZERO;
	/**
	 * Can be shared by several entries of the same stock-level dimension, and stays null until
	 * set.
	 */
	private SupplySafeQtyInfo safeQtyInfo;

	public BigDecimal getBaseQty() {
		return baseQty;
	}

	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getQty2nd() {
		return qty2nd;
	}

	public void setQty2nd(BigDecimal qty2nd) {
		this.qty2nd = qty2nd;
	}

	public SupplySafeQtyInfo getSafeQtyInfo() {
		return safeQtyInfo;
	}

	public void setSafeQtyInfo(SupplySafeQtyInfo safeQtyInfo) {
		this.safeQtyInfo = safeQtyInfo;
	}
}
