/*
 * Shared BigDecimal constants for one and one hundred; one hundred is built from the int 100 with
 * scale 0.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

public class BigDecimalConstants {
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
