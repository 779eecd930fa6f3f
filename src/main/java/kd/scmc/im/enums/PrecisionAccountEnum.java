/*
 * Translates a unit's precision handling code (1, 2 or 3) into a RoundingMode.
 */
package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式（precisionaccount）：1 四舍五入，2 舍位，3 进位
 */
public enum PrecisionAccountEnum {
	ROUNDHALFUP(1, RoundingMode.HALF_UP), ROUNDDOWN(2, RoundingMode.DOWN), ROUNDUP(3, RoundingMode.UP);

	private final int value;
	private final RoundingMode roundingMode;

	PrecisionAccountEnum(int value, RoundingMode roundingMode) {
		this.value = value;
		this.roundingMode = roundingMode;
	}

	/**
	 * 按精度处理方式取舍入方式，未知值按四舍五入
	 */
	public static RoundingMode getEnumByVal(int value) {
		// For example, 2 gives DOWN and 3 gives UP. Codes such as 0 or 4 match no constant and
		// fall back to HALF_UP.
		for (PrecisionAccountEnum item : values()) {
			if (item.value == value) {
				return item.roundingMode;
			}
		}
		return RoundingMode.HALF_UP;
	}
}
