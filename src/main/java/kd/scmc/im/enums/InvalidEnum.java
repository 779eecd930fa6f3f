/*
 * Stores the invalid flag of operator entries as code '0' or '1'.
 */
package kd.scmc.im.enums;

/**
 * 作业员分录是否失效
 */
public enum InvalidEnum {
	/** 有效 */
	NO("0"),
	/** 失效 */
	YES("1");

	private final String value;

	InvalidEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
