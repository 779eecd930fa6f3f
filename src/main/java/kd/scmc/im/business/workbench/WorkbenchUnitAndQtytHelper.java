/*
 * Keeps a workbench row's quantity, unit and base quantity consistent after the user edits the
 * quantity or the unit. setBizQtyAndUnit reads the row's material and dispatches on the edited
 * field. Quantity edits pass through changeQty and unit edits through changeUnit. Both paths end
 * in setBaseQtyValue, which converts the quantity to the base unit and either writes baseqty or
 * restores the quantity and shows the error.
 */
package kd.scmc.im.business.workbench;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * 工作台单位、数量联动帮助类
 *
 */
public class WorkbenchUnitAndQtytHelper {
    /** 日志 */
    private static final Log log = LogFactory.getLog(WorkbenchUnitAndQtytHelper.class);

    /**
     * 数量、单位联动计算
     * 
     * @param view 表单
     * @param rowIndex 当前修改数据的行号
     * @param fieldName 当前修改的字段标识
     * @param newValue 修改字段的新值
     * @param oldValue 修改字段的旧值
     */
    public static void setBizQtyAndUnit(IFormView view, int rowIndex, String fieldName, Object newValue,
        Object oldValue) {
        // 物料
        DynamicObject materialInvInfo =
            (DynamicObject)WorkbenchServiceHelper.getValue("materiel", rowIndex, view);
        // A row with no material selected has nothing to convert, so the edit is left as entered.
        if (materialInvInfo == null) {
            return;
        }
        // Unit conversion runs against the master material referenced by masterid, not against the
        // row's inventory info record.
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        // Any other field name matches no case and does nothing.
        switch (fieldName) {
            case "qty":
                // 数量
                BigDecimal qty = (BigDecimal)newValue;
                // Only negative values are rejected; zero passes. For example, entering -1
                // restores oldValue and stops before any base quantity is computed.
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    // 数量不允许为负数，请检查。
                    WorkbenchServiceHelper.setValueNoChange("qty", oldValue, rowIndex, view);
                    view.showErrorNotification(
                        ResManager.loadKDString("数量不允许为负数，请检查。", "WorkbenchUnitAndQtytHelper_0", "scmc-im-business"));
                    return;
                }
                // 数量联动基本数量
                changeQty(view, rowIndex, (BigDecimal)newValue, (BigDecimal)oldValue, material);
                break;
            case "unit":
                // 单位联动数量
                changeUnit(view, rowIndex, (DynamicObject)newValue, material);
                break;
        }
    }

    /**
     * 数量联动基本数量
     * 
     * @param view 表单
     * @param rowIndex 当前修改数据的行号
     * @param qty 数量
     * @param oldQty 数量旧值
     * @param material 物料
     */
    private static void changeQty(IFormView view, int rowIndex, BigDecimal qty, BigDecimal oldQty,
        DynamicObject material) {
        // 单位
        DynamicObject unit = (DynamicObject)WorkbenchServiceHelper.getValue("unit", rowIndex, view);
        // 基本单位
        DynamicObject baseUnit =
            (DynamicObject)WorkbenchServiceHelper.getValue("baseunit", rowIndex, view);
        // oldQty is passed through so that setBaseQtyValue can put the previous quantity back if
        // the converted base quantity fails validation.
        setBaseQtyValue(view, rowIndex, material, qty, oldQty, baseUnit, unit);
    }

    /**
     * 单位联动数量、基本数量
     * 
     * @param view 表单
     * @param rowIndex 当前修改数据的行号
     * @param unit 单位
     * @param material 物料
     */
    private static void changeUnit(IFormView view, int rowIndex, DynamicObject unit, DynamicObject material) {
        // Clearing the unit leaves both the quantity and the base quantity as they were.
        if (unit == null) {
            // 单位为空，不处理数量、基本数量。
            return;
        }
        // 数量
        BigDecimal qty = (BigDecimal)WorkbenchServiceHelper.getValue("qty", rowIndex, view);
        // 基本单位
        DynamicObject baseUnit =
            (DynamicObject)WorkbenchServiceHelper.getValue("baseunit", rowIndex, view);
        // 数量精度转换
        qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
        // The quantity is rounded to the new unit's precision before conversion, so baseqty is
        // derived from the stored, rounded value.
        WorkbenchServiceHelper.setValue("qty", qty, rowIndex, view);
        // 计算并设置基本数量
        setBaseQtyValue(view, rowIndex, material, qty, qty, baseUnit, unit);
    }

    /**
     * 根据单位换算计算基本数量，校验合法后赋值；不合法时还原数量并提示
     * 
     * @param view 表单
     * @param rowIndex 当前修改数据的行号
     * @param material 物料
     * @param qty 数量
     * @param oldQty 数量旧值
     * @param baseUnit 基本单位
     * @param unit 单位
     */
    private static void setBaseQtyValue(IFormView view, int rowIndex, DynamicObject material, BigDecimal qty,
        BigDecimal oldQty, DynamicObject baseUnit, DynamicObject unit) {
        // 转化率处理
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
        IDataModel model = view.getModel();
        Map<String, IDataEntityProperty> allFields = view.getModel().getDataEntityType().getAllFields();
        // On forms without a baseqty field, the conversion result is discarded and nothing is
        // validated or written.
        if (!allFields.containsKey("baseqty")) {
            return;
        }
        // 设置baseqty字段的值时先校验基本数量的合法性
        try {
            // Invalid base quantities are signalled by an exception, whose message becomes the
            // notification below.
            BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
        } catch (Exception e) {
            // Only the quantity is rolled back; baseqty keeps its earlier value.
            WorkbenchServiceHelper.setValueNoChange("qty", oldQty, rowIndex, view);
            view.showErrorNotification(e.getMessage());
            return;
        }
        // 给baseqty基本数量字段赋值
        WorkbenchServiceHelper.setValueNoChange("baseqty", baseQty, rowIndex, view);
    }

}
