/*
 * Mutable holder for one bill entry's payable verification result, together with the auxiliary
 * entry results attached to it. Amounts and quantities default to zero, botp to false and the main
 * bill entry id to 0. An unset value therefore reads as zero or false rather than null. Callers
 * fill the fields through setters after creating the object.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 应付核销结果：单据分录模型
 */
public class APVerifyEntryModel {
	private String entity;
	private Long entryPk;
	private Long orgid;
	private String verifyRelation;
	private String verifyType;
	private Long measureunit;
	private BigDecimal verifyQty = BigDecimal.ZERO;
	private BigDecimal verifyBaseQty = BigDecimal.ZERO;
	private BigDecimal verifyAmt = BigDecimal.ZERO;
	private Boolean botp = Boolean.FALSE;
	private Long mainBillEntryid = 0L;
	private BigDecimal joinPriceQty = BigDecimal.ZERO;
	private BigDecimal joinPriceBaseQty = BigDecimal.ZERO;
	/**
	 * Final and returned directly by the getter, so auxiliary results are added to this live list,
	 * and the list itself is never replaced.
	 */
	private final List<APVerifyAsstEntryModel> asstEntrys = new ArrayList<>();

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Long getEntryPk() {
		return entryPk;
	}

	public void setEntryPk(Long entryPk) {
		this.entryPk = entryPk;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public void setVerifyRelation(String verifyRelation) {
		this.verifyRelation = verifyRelation;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	public Long getMeasureunit() {
		return measureunit;
	}

	public void setMeasureunit(Long measureunit) {
		this.measureunit = measureunit;
	}

	public BigDecimal getVerifyQty() {
		return verifyQty;
	}

	/**
	 * The setters accept null and replace the zero default, so after a null is passed the matching
	 * getter returns null.
	 */
	public void setVerifyQty(BigDecimal verifyQty) {
		this.verifyQty = verifyQty;
	}

	public BigDecimal getVerifyBaseQty() {
		return verifyBaseQty;
	}

	public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
		this.verifyBaseQty = verifyBaseQty;
	}

	public BigDecimal getVerifyAmt() {
		return verifyAmt;
	}

	public void setVerifyAmt(BigDecimal verifyAmt) {
		this.verifyAmt = verifyAmt;
	}

	public void setBotp(Boolean botp) {
		this.botp = botp;
	}

	public Long getMainBillEntryid() {
		return mainBillEntryid;
	}

	public void setMainBillEntryid(Long mainBillEntryid) {
		this.mainBillEntryid = mainBillEntryid;
	}

	public void setJoinPriceQty(BigDecimal joinPriceQty) {
		this.joinPriceQty = joinPriceQty;
	}

	public void setJoinPriceBaseQty(BigDecimal joinPriceBaseQty) {
		this.joinPriceBaseQty = joinPriceBaseQty;
	}

	public List<APVerifyAsstEntryModel> getAsstEntrys() {
		return asstEntrys;
	}
}
