/*
 * Mutable holder for one safe-stock quantity, starting at zero rather than null.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 库存水位信息（安全库存）
 */
public class InvLevelInfo {
	private BigDecimal safeQty = BigDecimal.ZERO;

	public BigDecimal getSafeQty() {
		return safeQty;
	}

	public void setSafeQty(BigDecimal safeQty) {
		this.safeQty = safeQty;
	}
}
