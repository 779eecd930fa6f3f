/*
 * Carries one unmatched net demand line: its remaining quantity, source bill and entry,
 * organizations, material, advice type and a matched entry object. Two methods build lookup keys
 * from these fields for the results of purchase catalog and purchase strategy queries. Both keys
 * need balanceOrgId and materialId set first; otherwise the key holds the text null.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 未匹配（净需求）信息：生成利库建议时转单所需的源需求单信息与分组依据
 */
public class UnMatchInfo {
	/**
	 * Null until set; unlike the quantity classes, there is no zero default.
	 */
	private BigDecimal unMatchQty;
	private Long billId;
	private Long entryId;
	private String demandSrcBillEntityNum;
	private String demandKind;
	private Long bizType;
	private Long balanceOrgId;
	private Long demandOrgId;
	private Long materialId;
	private Long baseUnitId;
	private String adviseType;
	private String uniqueKey;
	private DynamicObject matchEntryInfo;

	/**
	 * 采购目录接口结果的键：组织-物料-业务类型-基础资料类型，业务类型在需求类型为A时为2，否则为3
	 */
	public String getCategoryKey() {
		// E.g. org 10, material 20 and demand kind A give 10-20-2-2; any other kind, null
		// included, gives 10-20-3-2.
		return balanceOrgId + "-" + materialId + "-" + ("A".equals(demandKind) ? "2" : "3") + "-2";
	}

	/**
	 * 采购执行策略接口结果的键：组织-物料-单据-基础资料类型
	 */
	public String getPurStrategyKey() {
		// E.g. org 10, material 20 and bill 30 give 10-20-30-2, so strategy results are kept
		// separate for each source bill.
		return balanceOrgId + "-" + materialId + "-" + billId + "-2";
	}

	public BigDecimal getUnMatchQty() {
		return unMatchQty;
	}

	public void setUnMatchQty(BigDecimal unMatchQty) {
		this.unMatchQty = unMatchQty;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public String getDemandSrcBillEntityNum() {
		return demandSrcBillEntityNum;
	}

	public void setDemandSrcBillEntityNum(String demandSrcBillEntityNum) {
		this.demandSrcBillEntityNum = demandSrcBillEntityNum;
	}

	public String getDemandKind() {
		return demandKind;
	}

	public void setDemandKind(String demandKind) {
		this.demandKind = demandKind;
	}

	public Long getBizType() {
		return bizType;
	}

	public void setBizType(Long bizType) {
		this.bizType = bizType;
	}

	public Long getBalanceOrgId() {
		return balanceOrgId;
	}

	public void setBalanceOrgId(Long balanceOrgId) {
		this.balanceOrgId = balanceOrgId;
	}

	public Long getDemandOrgId() {
		return demandOrgId;
	}

	public void setDemandOrgId(Long demandOrgId) {
		this.demandOrgId = demandOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Long getBaseUnitId() {
		return baseUnitId;
	}

	public void setBaseUnitId(Long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	public String getAdviseType() {
		return adviseType;
	}

	public void setAdviseType(String adviseType) {
		this.adviseType = adviseType;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public DynamicObject getMatchEntryInfo() {
		return matchEntryInfo;
	}

	public void setMatchEntryInfo(DynamicObject matchEntryInfo) {
		this.matchEntryInfo = matchEntryInfo;
	}

	@Override
	public String toString() {
		// Prints only the identifying fields, the quantity and the advice type, for logging.
		return "UnMatchInfo{billId=" + billId + ", entryId=" + entryId + ", entity=" + demandSrcBillEntityNum
				+ ", materialId=" + materialId + ", unMatchQty=" + unMatchQty + ", adviseType=" + adviseType + "}";
	}
}
