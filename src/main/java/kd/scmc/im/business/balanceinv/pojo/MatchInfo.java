/*
 * Immutable record of one demand-supply match: the matched quantity in three measures plus the
 * demand's original and current base quantities, all fixed at construction.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 一次供需匹配的数量信息
 */
public class MatchInfo {
	private BigDecimal matchQty;
	private BigDecimal matchBaseQty;
	private BigDecimal matchQty2nd;
	private BigDecimal originDemandBaseQty;
	private BigDecimal currentDemandBaseQty;

	/**
	 * Values are stored exactly as passed, including nulls.
	 */
	public MatchInfo(BigDecimal matchQty, BigDecimal matchBaseQty, BigDecimal matchQty2nd,
			BigDecimal originDemandBaseQty, BigDecimal currentDemandBaseQty) {
		this.matchQty = matchQty;
		this.matchBaseQty = matchBaseQty;
		this.matchQty2nd = matchQty2nd;
		this.originDemandBaseQty = originDemandBaseQty;
		this.currentDemandBaseQty = currentDemandBaseQty;
	}

	public BigDecimal getMatchQty() {
		return matchQty;
	}

	public BigDecimal getMatchBaseQty() {
		return matchBaseQty;
	}

	public BigDecimal getMatchQty2nd() {
		return matchQty2nd;
	}

	public BigDecimal getOriginDemandBaseQty() {
		return originDemandBaseQty;
	}

	public BigDecimal getCurrentDemandBaseQty() {
		return currentDemandBaseQty;
	}
}
