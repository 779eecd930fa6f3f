/*
 * Handles a bill edit form's reaction to field selection and row edits. The warehouse and location
 * pickers are cancelled with a tip when their prerequisite (org or warehouse) is empty, and
 * otherwise get a list filter. The location field is enabled per row according to the warehouse,
 * and isMainOrgByF7 blocks a field until the main business org is chosen. The instance methods use
 * the view given to the constructor for tips and enablement.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class ImBillEditHelper {

    private IFormView view;

    public ImBillEditHelper(IFormView view) {
        this.view = view;
    }

    /**
     * 仓库F7事件处理，单据头组织过滤
     *
     * @param e
     * @param showParameter
     * @param bill
     */
    public void warehouseSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill) {
        // Without a header org, the picker is cancelled and only a tip is shown.
        DynamicObject org = (DynamicObject)bill.getValue("org");
        if (org == null) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
            e.setCancel(true);// 界面不显示
            return;
        }
        // The filter is built for the current billentry row, which is passed to the data-control
        // helper.
        int rowIdx = bill.getEntryCurrentRowIndex("billentry");
        DynamicObject row = (DynamicObject)bill.getEntryRowEntity("billentry", rowIdx);

        String formId = bill.getDataEntityType().getName();
        String warehouse = e.getProperty().getName();
        // On the inspection bill, the qualified and unqualified warehouse fields are filtered
        // under the name "warehouse".
        if ("im_invinspectbill".equals(formId)
            && ("qualifiedwarehouse".equals(warehouse) || "unqualifiedwarehouse".equals(warehouse))) {
            warehouse = "warehouse";
        }
        // 按数据管控设置仓库过滤条件
        WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId, row, warehouse);
    }

    /**
     * 仓位F7事件处理，单据选择指定仓库
     *
     * @param e
     * @param showParameter
     * @param bill
     * @param rowIndex
     * @param field
     */
    public void locationSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex,
        String field) {
        // Reads the warehouse from the given field on the given row. If it is empty, selection is
        // cancelled; otherwise the location list is limited to that warehouse.
        DynamicObject warehouse = (DynamicObject)bill.getValue(field, rowIndex);
        if (null == warehouse) {
            view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
            e.setCancel(true);// 界面不显示
        } else {
            // 按仓库拼接仓位过滤条件
            QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 获取仓位集合中的仓位id
     *
     * @param locationCol
     * @return
     */
    @SuppressWarnings("unused")
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<Long>();
        // A null or empty collection yields an empty list. Each row must carry a location, whose
        // pk is converted to Long through its string form.
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject("location");
            ids.add(Long.valueOf(location.getPkValue().toString()));
        }
        return ids;
    }

    /**
     * 更新仓位可以编辑(通用)
     */
    public void updateEnableLocation(String location, DynamicObject warehouse, int rowindex) {
        // The location field is enabled only when a warehouse is set and its isopenlocation flag
        // is true; in all other cases it is disabled.
        if (!CommonUtils.isNull(warehouse)) {
            // 仅仓库开启了仓位时才允许录仓位
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            view.setEnable(isopenlocation, rowindex, new String[] {location});
        } else {
            view.setEnable(false, rowindex, new String[] {location});
        }
    }

    /**
     * Returns true when the entity has no main org, when the field is the main org itself, or when
     * the main org is filled. Otherwise it shows a tip with the org field's display name and
     * returns false.
     */
    public static boolean isMainOrgByF7(IFormView view, IDataModel bill, String fieldKey) {
        MainEntityType entityType = bill.getDataEntityType();
        String mainOrg = entityType.getMainOrg();
        // 没有设置主业务组织
        if (mainOrg == null) {
            return true;
        }
        DynamicProperty orgProp = entityType.getProperty(mainOrg);
        //若不是主业务组织的字段
        if (!mainOrg.equals(fieldKey)) {
            //主业务组织都没选
            if (bill.getValue(mainOrg) == null) {
                view.showTipNotification(
                    ResManager.loadKDString("请选择{0}。", "IM-W-068466", "scmc-im-business", orgProp.getDisplayName()));
                return false;
            }
        }
        return true;
    }

}
