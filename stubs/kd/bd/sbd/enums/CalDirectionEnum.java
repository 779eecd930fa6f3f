// Stand-in for the master-data app's CalDirectionEnum: how a material's shelf-life dates are
// derived from each other.
package kd.bd.sbd.enums;

public enum CalDirectionEnum {
	/** 双向计算：由生产日期或到期日期求另一个 */
	CALBOTH("1"),
	/** 由生产日期推算到期日期 */
	CALENDDATE("2"),
	/** 由到期日期推算生产日期 */
	CALSTARTDATE("3"),
	/** 不自动计算 */
	CALNONE("4");

	private final String value;

	CalDirectionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
