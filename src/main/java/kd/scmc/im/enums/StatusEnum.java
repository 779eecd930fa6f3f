/*
 * Maps the bill statuses saved, submitted and audited to stored codes A, B and C.
 */
package kd.scmc.im.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
	SAVE("A"), SUBMIT("B"), AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
