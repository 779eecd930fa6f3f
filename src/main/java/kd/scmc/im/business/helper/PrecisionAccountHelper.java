/*
 * Rounds a quantity to the decimal places and rounding mode set on a measurement unit.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * 计量单位精度处理
 */
public class PrecisionAccountHelper {

    /**
     * 数量按单位的精度（precision）和精度处理方式（precisionaccount）取舍；无单位或无数量时原样返回
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        // For example, precision 2 turns 3.14159 into 3.14 under half-up rounding or into 3.15
        // under round-up, depending on the mode mapped from precisionaccount.
        return qty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
    }
}
