/*
 * Fills the entry rows of an inventory bill from JSON rows and sets its main organization, as
 * overrides of TailDiffAdjust. initEntryData copies each JSON row into the billentry row with the
 * same index, stores quantities as absolute values and writes the two date fields straight onto
 * the entry object. It then hands the row to dealEntryFields, which picks the inbound or outbound
 * set of inventory type, status, owner and keeper fields from the form id. dealBizType is a
 * standalone static that sets the bill type list filter for a given form.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.enums.StatusEnum;

/**
 * 计量偏差补偿 HELPER
 *
 */
public class MeasureDeviationAdjustHelper extends TailDiffAdjust {

    /**
     * Kept here as well so the overrides below can reach the form model and the caller's parameter
     * map.
     */
    private IFormView view;
    private Map<String, Object> customParams;

    public MeasureDeviationAdjustHelper(IFormView view, Map<String, Object> customParams) {
        super(view, customParams);
        this.view = view;
        this.customParams = customParams;
    }

    @Override
    protected void initEntryData(List rows) {
        IDataModel model = view.getModel();
        // The entity type name is the form id, and it decides which field set dealEntryFields
        // writes for every row.
        String formId = model.getDataEntityType().getName();

        // Read once before the loop and used only for the production and expiry dates.
        DynamicObjectCollection entryCollection = model.getDataEntity().getDynamicObjectCollection("billentry");

        // JSON row i fills billentry row i, so the model must already hold an entry row at each
        // index in rows.
        for (int i = 0; i < rows.size(); i++) {
            JSONObject rowJsonObject = (JSONObject) rows.get(i);
            model.setValue("material", rowJsonObject.getLong("material"), i);
            model.setValue("materialmasterid", rowJsonObject.get("materialmasterid"), i);
            model.setValue("unit", rowJsonObject.getLong("unit"), i);
            model.setValue("baseunit", rowJsonObject.getLong("baseunit"), i);
            //辅助属性
            model.setValue("auxpty", rowJsonObject.getLong("auxpty"), i);
            // 第二计量单位
            model.setValue("unit2nd", rowJsonObject.getLong("unit2nd"), i);
            // The sign is dropped for all three quantities: a qty of -3.5 is written as 3.5, and
            // the same holds for baseqty and qty2nd.
            BigDecimal qty = rowJsonObject.getBigDecimal("qty");
            model.setValue("qty", qty.abs(), i);
            BigDecimal baseQty = rowJsonObject.getBigDecimal("baseqty");
            model.setValue("baseqty", baseQty.abs(), i);
            BigDecimal qty2nd = rowJsonObject.getBigDecimal("qty2nd");
            model.setValue("qtyunit2nd", qty2nd.abs(), i);
            model.setValue("lotnumber", rowJsonObject.getString("lotnum"), i);

            // These two dates are set on the entry DynamicObject itself rather than through
            // model.setValue, and only when the collection has an object at this index.
            if (entryCollection != null && entryCollection.get(i) != null) {
                DynamicObject entry = (DynamicObject) entryCollection.get(i);
                entry.set("producedate", rowJsonObject.getDate("producedate"));
                entry.set("expirydate", rowJsonObject.getDate("expirydate"));
            }
            model.setValue("warehouse", rowJsonObject.getLong("warehouse"), i);
            model.setValue("location", rowJsonObject.getLong("location"), i);
            model.setValue("project", rowJsonObject.getLong("project"), i);
            model.setValue("configuredcode", rowJsonObject.getLong("configuredcode"), i);
            model.setValue("tracknumber", rowJsonObject.getLong("tracknumber"), i);

            // 单据类型相关的表体特征字段
            dealEntryFields(model, rowJsonObject, formId, i);
        }
    }

    /**
     * 处理单据类型相关的表体特征字段
     */
    private void dealEntryFields(IDataModel model, JSONObject row, String formId, int rowIdx) {
        // Only im_otherinbill writes the plain fields; every other form id writes the out-prefixed
        // fields. Both branches read the same JSON keys, so row data need not change per bill.
        if ("im_otherinbill".equals(formId)) {
            model.setValue("invtype", row.getLong("invtype"), rowIdx);
            model.setValue("invstatus", row.getLong("invstatus"), rowIdx);
            model.setValue("ownertype", row.getString("ownertype"), rowIdx);
            model.setValue("owner", row.getLong("owner"), rowIdx);
            model.setValue("keepertype", row.getString("keepertype"), rowIdx);
            model.setValue("keeper", row.getLong("keeper"), rowIdx);
        } else {
            model.setValue("outinvtype", row.getLong("invtype"), rowIdx);
            model.setValue("outinvstatus", row.getLong("invstatus"), rowIdx);
            model.setValue("outownertype", row.getString("ownertype"), rowIdx);
            model.setValue("outowner", row.getLong("owner"), rowIdx);
            model.setValue("outkeepertype", row.getString("keepertype"), rowIdx);
            model.setValue("outkeeper", row.getLong("keeper"), rowIdx);
        }
    }

    @Override
    protected void initMainOrg(List rows) {
        // customParams must hold a JSONObject under "org"; its id becomes the bill org. The rows
        // argument is not used.
        JSONObject o = (JSONObject) customParams.get("org");
        Long org = o.getLong("id");
        view.getModel().setValue("org", org);
    }


    /**
     * 单据类型
     *
     * @param formId
     */
    public static void dealBizType(String formId, ListShowParameter showParameter) {
        /**
         * 查询条件
         * 1.单据
         * 2.审核状态
         * 3.启用状态
         * 4.排除指定编码的单据类型
         */
        List<QFilter> filterList = new ArrayList<>(3);
        // The filters match bill types bound to this form that have the audit status from
        // StatusEnum and an enable flag of "1".
        QFilter qFilter1 = new QFilter("billentity.billform", "=", formId);
        QFilter qFilter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter qFilter4 = null;
        // Each of these two forms excludes one bill type number from the list.
        if ("im_otherinbill".equals(formId)) {
            qFilter4 = new QFilter("number", "<>", "370");
        } else if ("im_otheroutbill".equals(formId)) {
            qFilter4 = new QFilter("number", "<>", "380");
        }
        filterList.add(qFilter1);
        filterList.add(qFilter2);
        filterList.add(qFilter3);
        filterList.add(qFilter4);
        // Replaces any QFilters already on the list filter parameter with this list.
        showParameter.getListFilterParameter().setQFilters(filterList);
    }
}
