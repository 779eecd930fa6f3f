/*
 * Reads inventory, purchase and sales settings from a material business-info record, and falls
 * back to its master material when a value is missing. getMaterialPriceUnit falls back to
 * getMaterialBizUnit, which falls back to the master's base unit. A price unit is therefore found
 * by checking the pricing fields first, then the business-unit fields, then the master. firstUnit
 * checks containsProperty before reading, so inventory, purchase or sales records can all be
 * passed even though each carries only some of these fields.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料助手：物料业务信息（库存、采购、销售信息）与物料主档
 */
public class MaterialHelper {

    /**
     * 保质期能否用于计算日期：启用保质期管理且保质期大于0、有保质期单位。
     * isProduceDate 为 true 时由生产日期算到期日期，为 false 时由到期日期倒推生产日期，两个方向条件相同
     */
    public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean isProduceDate) {
        // The unit must be neither null nor an empty string, and a shelf life of 0 or below counts
        // as unusable.
        return materialInvInfo.getBoolean("enableshelflifemgr") && materialInvInfo.getInt("shelflife") > 0
            && materialInvInfo.getString("shelflifeunit") != null && !materialInvInfo.getString("shelflifeunit").isEmpty();
    }

    /**
     * 物料业务信息的物料主档（masterid）；本身是主档时返回本身
     */
    public static DynamicObject getMaterialByMatBiz(DynamicObject material) {
        DynamicObject master = material.getDynamicObject("masterid");
        return master == null ? material : master;
    }

    /**
     * 业务信息的业务单位：库存信息的库存单位、采购信息的采购单位、销售信息的销售单位；无则取主档基本单位
     */
    public static DynamicObject getMaterialBizUnit(DynamicObject material) {
        DynamicObject unit = firstUnit(material, "inventoryunit", "purchaseunit", "salesunit");
        return unit == null ? getMaterialByMatBiz(material).getDynamicObject("baseunit") : unit;
    }

    /**
     * 业务信息的计价单位（采购或销售计价单位）；无则取业务单位
     */
    public static DynamicObject getMaterialPriceUnit(DynamicObject material) {
        DynamicObject unit = firstUnit(material, "purchasepriceunit", "salespriceunit");
        return unit == null ? getMaterialBizUnit(material) : unit;
    }

    /**
     * Returns the first listed field that exists on the record and holds a value, checked in
     * argument order, or null if none does; for example a sales-info record without inventoryunit
     * or purchaseunit yields salesunit.
     */
    private static DynamicObject firstUnit(DynamicObject material, String... unitFields) {
        for (String unitField : unitFields) {
            if (material.containsProperty(unitField) && material.getDynamicObject(unitField) != null) {
                return material.getDynamicObject(unitField);
            }
        }
        return null;
    }
}
