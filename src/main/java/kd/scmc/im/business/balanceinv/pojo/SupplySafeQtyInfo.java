/*
 * Holds the total quantity and safety stock of one stock-level dimension, and derives the quantity
 * usable above the safety stock.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 同一库存水位维度下供应共享的安全库存信息：总可用量与安全库存量
 */
public class SupplySafeQtyInfo {
	private BigDecimal safeQty = BigDecimal.ZERO;
	private BigDecimal totalQty = BigDecimal.ZERO;

	public BigDecimal getSafeQty() {
		return safeQty;
	}

	public void setSafeQty(BigDecimal safeQty) {
		this.safeQty = safeQty;
	}

	public BigDecimal getTotalQty() {
		return totalQty;
	}

	public void setTotalQty(BigDecimal totalQty) {
		this.totalQty = totalQty;
	}

	/**
	 * 扣除安全库存后可用的数量，不小于0
	 */
	public BigDecimal getUsableQty() {
		// E.g. total 80 with safety stock 100 gives -20, which is clamped to 0; total 150 gives
		// 50.
		return totalQty.subtract(safeQty).max(BigDecimal.ZERO);
	}
}
