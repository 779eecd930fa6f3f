// Stand-in for the master-data app's UnitConvertDirEnum: which way a material's quantities may be
// converted between the inventory unit and the auxiliary unit.
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
	UINV_U2ND("A"), U2ND_UINV("B"), UINVANDU2ND("C");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
