// Stand-in for the master-data app's EnableStatusEnum: the "enable" value of basedata.
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
