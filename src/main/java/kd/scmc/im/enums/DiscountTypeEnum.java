/*
 * Maps the discount types to their stored codes A, B and C, which getValue returns.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式：A 折扣率(%)，B 单位折扣额，NULL 无；C 折扣额
 */
public enum DiscountTypeEnum {
	DISRATE("A"), UNITDIS("B"), DISAMT("C");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
