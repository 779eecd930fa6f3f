/*
 * Holds one lot tracking row in memory and derives its lookup key from org, material and lot
 * number. The static getKey joins any value array with '#'. A key built from database values read
 * in getDbDimensions order therefore matches getKey() on a model whenever the values print the
 * same.
 */
package kd.scmc.im.consts;

import java.util.Date;

/**
 * 批号领用记录（t_im_lotintrack）的一行：按组织、物料、批号记录最近的业务日期
 */
public class LotInTrackModel {

	/** 维度字段（数据库列），顺序与 getDimensions 一致 */
	private static final String[] DB_DIMENSIONS = {"forgid", "fmaterialmasterid", "flotnumber"};

	private Long id;
	private Long orgId;
	private Date bizTime;
	private Long material;
	private String lotNumber;
	/**
	 * Produce and expiry dates are not part of the key, so two rows that differ only in dates
	 * share one key.
	 */
	private Date produceDate;
	private Date expiryDate;

	public static String[] getDbDimensions() {
		return DB_DIMENSIONS.clone();
	}

	/**
	 * 按维度值生成键，例如 组织100、物料7、批号L1 得到 "100#7#L1"
	 */
	public static String getKey(Object[] values) {
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				key.append('#');
			}
			// StringBuilder.append writes null as 'null', so a missing lot number gives, for
			// example, '100#7#null'. An empty array gives ''.
			key.append(values[i]);
		}
		return key.toString();
	}

	public Object[] getDimensions() {
		// This order must match DB_DIMENSIONS for keys from both sources to line up.
		return new Object[] {orgId, material, lotNumber};
	}

	public String getKey() {
		return getKey(getDimensions());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getBizTime() {
		return bizTime;
	}

	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public Date getProduceDate() {
		return produceDate;
	}

	public void setProduceDate(Date produceDate) {
		this.produceDate = produceDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
