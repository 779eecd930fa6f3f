/*
 * Keeps a row's base quantity, auxiliary quantity (qty2nd) and quantity in step after one of them
 * changes. setAuxBizQtyAndUnit reads the row's materiel, that record's masterid material and the
 * material's auxptyunit, and returns early if any of them is null. A change to qty or unit
 * converts baseqty to qty2nd. A change to qty2nd converts qty2nd to baseqty, then baseqty to qty.
 * Each direction runs only if the material's unitconvertdir allows it. Each result is checked by
 * BigDecimalUtils.showBigDecimalErrorTip before setValueNoChange writes it, and a failed check
 * shows a notification instead of writing.
 */
package kd.scmc.im.business.workbench;

import java.math.BigDecimal;
import java.util.Map;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * @Description 辅助属性相关的赋值
 */
public class WorkbenchAuxQtyAndUnitHelper {
    private static Log logger = LogFactory.getLog(BaseDataServiceHelper.class);

    /**
     * description: 根据变更字段更新辅助数量及相关数量
     */
    public static void setAuxBizQtyAndUnit(IFormView view, int rowIndex, String fieldName) {
        DynamicObject materialInvInfo = (DynamicObject) WorkbenchServiceHelper.getValue("materiel", rowIndex, view);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null) {
            return;
        }
        // Other field names do nothing. For qty and unit the conversion starts from the row's
        // current baseqty, not from qty itself.
        switch (fieldName) {
            case "qty":
            case "unit":
                changeUntAndQty(view, rowIndex, material, auxptyUnit);
                break;
            case "qty2nd":
                changeAuxPtyQty(view, rowIndex, material);
                break;
            default:
                break;
        }
    }


    /**
     * description: 根据基本数量更新辅助数量
     */
    private static void changeUntAndQty(IFormView view, int rowIndex, DynamicObject material, DynamicObject auxPtyUnit) {
        IDataModel model = view.getModel();
        BigDecimal baseQty = (BigDecimal) WorkbenchServiceHelper.getValue("baseqty", rowIndex, view);
        DynamicObject baseUnit = (DynamicObject) WorkbenchServiceHelper.getValue("baseunit", rowIndex, view);
        String unitConvertDir = material.getString("unitconvertdir");

        // 只有 计量单位-》辅助计量单位 或全部允许转换才进行更新辅助数量
        boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        if (!isConvert) {
            return;
        }

        // 基本数量为0则辅助数量为0
        if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
            WorkbenchServiceHelper.setValueNoChange("qty2nd", BigDecimal.ZERO, rowIndex, view);
            return;
        }

        // 基本数量-》辅助单位数量
        BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxPtyUnit);

        // If the check for qty2nd throws, its message is shown and qty2nd keeps its old value.
        try {
            BigDecimalUtils.showBigDecimalErrorTip(model, qtyUnit2nd, "qty2nd");
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
            return;
        }
        // Written only after the check has passed.
        WorkbenchServiceHelper.setValueNoChange("qty2nd", qtyUnit2nd, rowIndex, view);
    }

    /**
     * description: 辅助数量变化时更新基本数量和数量
     */
    private static void changeAuxPtyQty(IFormView view, int rowIndex, DynamicObject material) {
        IDataModel model = view.getModel();
        String unitConvertDir = material.getString("unitconvertdir");

        // 当前物料是否允许录入辅助数量进行转换
        boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        if (!isConvert) {
            return;
        }
        DynamicObject baseUnit = (DynamicObject) WorkbenchServiceHelper.getValue("baseunit", rowIndex, view);
        DynamicObject unit2nd = (DynamicObject) WorkbenchServiceHelper.getValue("unit2nd", rowIndex, view);
        // Unlike the forward direction there is no zero shortcut here, so a zero qty2nd still goes
        // through the converter.
        BigDecimal qtyUnit2nd = (BigDecimal) WorkbenchServiceHelper.getValue("qty2nd", rowIndex, view);

        // 单据无基本数量字段则不处理
        Map<String, IDataEntityProperty> map = view.getModel().getDataEntityType().getAllFields();
        // A bill without a baseqty field stops here, before any conversion or write, so qty is
        // left untouched too.
        if (!map.containsKey("baseqty")) {
            return;
        }

        // 辅助数量-》基本计量数量
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit2nd, qtyUnit2nd, baseUnit);

        try {
            BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
            return;
        }
        // baseqty is written before qty is derived from it, reusing the baseUnit read above.
        WorkbenchServiceHelper.setValueNoChange("baseqty", baseQty, rowIndex, view);
        setQtyByBaseQtyChange(view, rowIndex, material, baseUnit, baseQty);
    }

    /**
     * 基本数量变动了，影响 数量
     *
     * @param view      view
     * @param rowIndex  当前行
     * @param material  物料
     * @param baseUnit  基础单位
     * @param baseQty   基本数量
     */
    private static void setQtyByBaseQtyChange(IFormView view, int rowIndex, DynamicObject material,
                                              DynamicObject baseUnit, BigDecimal baseQty) {
        IDataModel bill = view.getModel();
        // qty starts at zero, so a zero baseQty writes qty as 0 without reading the row's unit.
        BigDecimal qty = BigDecimal.ZERO;
        // 基本数量变动，数量根据转换关系来转换 baseqty -》 qty
        if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject unit = (DynamicObject) WorkbenchServiceHelper.getValue("unit", rowIndex, view);
            if (unit == null) {
                // With no unit on the row, qty keeps its old value even though baseqty was already
                // updated.
                return;
            }
            qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit);
        }

        // A failed check for qty shows the message, while the baseqty already written stays in
        // place.
        try {
            BigDecimalUtils.showBigDecimalErrorTip(bill, qty, "qty");
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
            return ;
        }
        WorkbenchServiceHelper.setValueNoChange("qty", qty, rowIndex, view);
    }
}
