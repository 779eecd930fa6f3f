/*
 * Holds one rule for updating balances from a bill: the bill entity, direction, filter, field
 * mapping and select list. Bill, direction and filter are fixed at construction; the mapping and
 * selected fields can be replaced later.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 程序化动账数据源：一张单据按一条余额更新规则更新余额的方式
 */
public class DymAccDSMappingBill {

	/** 单据标识 */
	private String srcbill;

	/** 更新方向：ADD 增加，SUB 减少 */
	private String updateType;

	/** 规则的单据过滤条件 */
	private QFilter qFilter;

	/** 余额表字段 - 单据字段（全名） */
	private Map<String, String> mapping = new HashMap<>(32);

	/** 查询单据的字段 */
	private String selectedFileds;

	public DymAccDSMappingBill(String srcbill, String updateType, QFilter qFilter) {
		this.srcbill = srcbill;
		this.updateType = updateType;
		this.qFilter = qFilter;
	}

	public String getSrcbill() {
		return srcbill;
	}

	public String getUpdateType() {
		return updateType;
	}

	public QFilter getqFilter() {
		return qFilter;
	}

	public Map<String, String> getMapping() {
		return mapping;
	}

	/**
	 * Replaces the whole map rather than merging, so the initial empty map is dropped.
	 */
	public void setMapping(Map<String, String> mapping) {
		this.mapping = mapping;
	}

	public String getSelectedFileds() {
		return selectedFileds;
	}

	public void setSelectedFileds(String selectedFileds) {
		this.selectedFileds = selectedFileds;
	}
}
