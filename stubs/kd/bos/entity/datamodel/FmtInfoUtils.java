// Stand-in for the host platform's FmtInfoUtils: the display format of the user's main currency,
// "ap" amount precision and "pp" price precision (host data; 2 and 4 unless set).
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class FmtInfoUtils {
	private static int amountPrecision = 2;
	private static int pricePrecision = 4;

	private static boolean materialPrecision;

	/** Whether quantities take the precision a material sets for a unit (host data; off unless set). */
	public static boolean applyMaterialPrecision() {
		return materialPrecision;
	}

	public static void setApplyMaterialPrecision(boolean apply) {
		materialPrecision = apply;
	}

	public static Map<String, Object> getMainCurrencyFmt() {
		Map<String, Object> fmt = new HashMap<>(2);
		fmt.put("ap", amountPrecision);
		fmt.put("pp", pricePrecision);
		return fmt;
	}

	/** Host data: sets the main currency's precisions. */
	public static void setMainCurrencyFmt(int amountPrecision, int pricePrecision) {
		FmtInfoUtils.amountPrecision = amountPrecision;
		FmtInfoUtils.pricePrecision = pricePrecision;
	}
}
