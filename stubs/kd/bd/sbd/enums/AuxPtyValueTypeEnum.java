// Stand-in for the base-data app's AuxPtyValueTypeEnum: where the values of an auxiliary property
// come from (valuetype of bd_auxproperty).
package kd.bd.sbd.enums;

public enum AuxPtyValueTypeEnum {
	BASEDATA("1"), ASSISTDATA("2"), BYHANDINPUT("3");

	private final String value;

	AuxPtyValueTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
