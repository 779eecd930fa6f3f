/*
 * Mutable holder for one auxiliary entry's payable verification result: its entity, entry key,
 * measure unit, verified quantity and verified base quantity. Both quantities start at zero rather
 * than null, so callers can add to them directly without a null check.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 应付核销结果：辅助（计价）分录模型
 */
public class APVerifyAsstEntryModel {
	private String asstEntity;
	private Long asstEntryPk;
	private Long asstmeasureunit;
	private BigDecimal asstVerifyQty = BigDecimal.ZERO;
	private BigDecimal asstVerifyBaseQty = BigDecimal.ZERO;
	private boolean botpGen;

	public void setAsstEntity(String asstEntity) {
		this.asstEntity = asstEntity;
	}

	public void setAsstEntryPk(Long asstEntryPk) {
		this.asstEntryPk = asstEntryPk;
	}

	public Long getAsstmeasureunit() {
		return asstmeasureunit;
	}

	public void setAsstmeasureunit(Long asstmeasureunit) {
		this.asstmeasureunit = asstmeasureunit;
	}

	public BigDecimal getAsstVerifyQty() {
		return asstVerifyQty;
	}

	public void setAsstVerifyQty(BigDecimal asstVerifyQty) {
		this.asstVerifyQty = asstVerifyQty;
	}

	public BigDecimal getAsstVerifyBaseQty() {
		return asstVerifyBaseQty;
	}

	public void setAsstVerifyBaseQty(BigDecimal asstVerifyBaseQty) {
		this.asstVerifyBaseQty = asstVerifyBaseQty;
	}

	/** 是否下推生成的辅助分录 */
	public boolean isBotpGen() {
		return botpGen;
	}
}
