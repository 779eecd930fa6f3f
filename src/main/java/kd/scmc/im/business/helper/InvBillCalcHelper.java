/*
 * Derives an entry's auxiliary-unit quantity from its base quantity, using the material's unit
 * conversion rate and the auxiliary unit's precision and rounding settings.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * 库存单据计算助手
 */
public class InvBillCalcHelper {

	/**
	 * 按基本数量计算分录的辅助数量（qtyunit2nd）：基本数量 ÷ 辅助单位到基本单位的换算率，按辅助单位精度处理；
	 * 没有辅助单位时辅助数量为0
	 *
	 * @param cacheMap 换算率缓存，同一单据的各行共用
	 */
	public static void entryAuxptyQtyCalc(DynamicObject entry, String entityName, Map<String, String> cacheMap) {
		DynamicObject materialInvInfo = entry.getDynamicObject("material");
		DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		// Any missing input sets the quantity to zero instead of failing.
		if (materialInvInfo == null || materialInvInfo.getDynamicObject("masterid") == null || unit2nd == null
				|| baseUnit == null || baseQty == null) {
			entry.set("qtyunit2nd", BigDecimal.ZERO);
			return;
		}
		Long materialId = (Long) materialInvInfo.getDynamicObject("masterid").getPkValue();
		BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv(materialId, (Long) unit2nd.getPkValue(),
				(Long) baseUnit.getPkValue(), cacheMap);
		// A zero rate would make divide throw, so it is handled like a missing unit.
		if (rate.signum() == 0) {
			entry.set("qtyunit2nd", BigDecimal.ZERO);
			return;
		}
		// E.g. base quantity 10, rate 3 and precision 2 give 3.33 when the unit rounds down or
		// half up.
		entry.set("qtyunit2nd", baseQty.divide(rate, unit2nd.getInt("precision"),
				PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount"))));
	}
}
