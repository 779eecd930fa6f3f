/*
 * Shared BigDecimal zero and one, aliasing the java.math constants.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

public class Constants {
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
}
