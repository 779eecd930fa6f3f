/*
 * Carries one outbound matching rule as prepared for matching: its name, its sort attributes, the
 * lot-in-track flag and the overall match column. Values are filled through setters after
 * construction. orderAttrs starts as an empty list, so getOrderAttrs returns null only if a caller
 * sets null.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出库匹配规则：规则名称、按序号排列的排序属性、是否含业务批次维度及整体匹配列
 */
public class MatchingRuleOutOrder {

	private String ruleName;
	/** 排序属性（匹配规则分录行），按seq升序 */
	private List<DynamicObject> orderAttrs = new ArrayList<>();
	/** 是否包含业务批次（im_lotintrack）维度 */
	private boolean includeLotinTrack;
	/** 整体匹配列，业务批次字段带trk_前缀；null表示不整体匹配 */
	private String overallMatchCol;

	/**
	 * @param ruleId 规则id，调用方以它为键保存本对象
	 */
	public MatchingRuleOutOrder(Long ruleId) {
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public List<DynamicObject> getOrderAttrs() {
		return orderAttrs;
	}

	/**
	 * Stores the caller's list reference rather than a copy, so later changes to that list show up
	 * here.
	 */
	public void setOrderAttrs(List<DynamicObject> orderAttrs) {
		this.orderAttrs = orderAttrs;
	}

	public boolean isIncludeLotinTrack() {
		return includeLotinTrack;
	}

	public void setIncludeLotinTrack(boolean includeLotinTrack) {
		this.includeLotinTrack = includeLotinTrack;
	}

	public String getOverallMatchCol() {
		return overallMatchCol;
	}

	public void setOverallMatchCol(String overallMatchCol) {
		this.overallMatchCol = overallMatchCol;
	}
}
