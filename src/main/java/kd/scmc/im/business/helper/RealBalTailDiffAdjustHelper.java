/*
 * Supports measurement tail-difference adjustment launched from a report list. checkData rejects
 * an empty selection and resolves the enabled common field-mapping setting bound to the operation
 * key. getMapping turns that setting's column rows into a target-field to source-field map.
 * buildAdjustBill keeps the selected rows whose quantity signs suit the operation, requires them
 * to share one inventory org, and returns the show parameter for an other inbound or outbound
 * bill. dealMaterialInvInfo builds that bill's custom params, turning each kept row into a
 * target-field map with material masters swapped for inventory-info ids and quantities normalised.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计量尾差调整Helper
 *
 */
public class RealBalTailDiffAdjustHelper {

    /**
     * Resource project name passed with every localized message key in this helper.
     */
    private static final String SCMC_IM_BUSINESS = "scmc-im-business";

    /**
     * 检查数据
     *
     * @param args         args
     * @param selectedRows selectedRows
     * @return 通用映射配置
     */
    public static DynamicObject checkData(BeforeDoOperationEventArgs args, int[] selectedRows) {
        // The selection is checked before the operation key, so an empty selection always fails,
        // even when the key is null.
        if (selectedRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据后进行操作。", "RealBalTailDiffAdjustHelper_4",SCMC_IM_BUSINESS,new Object[0]));
        }
        // 校验通用映射配置是否合法
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // A null operation key ends the check without error, and the caller receives null instead
        // of a setting.
        if (operateKey == null) {
            return null;
        }
        Object commonMap = null;
        DynamicObject matchSetting;
        // The setting row is found by the operation key plus "_setting", so key "adjustin" queries
        // fopnum "adjustin_setting". If several rows match, the loop keeps the last row's
        // FCOMMONMAPID. The try-with-resources closes the DataSet.
        try (DataSet commonMapDataSet = DB.queryDataSet("RealBalTailDiffAdjustHelper.checkData", new DBRoute("scm"), "select FCOMMONMAPID from T_IM_TAILADJUST_SETTING where fopnum = ?", new Object[]{operateKey + "_setting"})) {
            while (commonMapDataSet.hasNext()) {
                Row row = commonMapDataSet.next();
                commonMap = (row.get("FCOMMONMAPID"));
            }
        }
        if (commonMap == null) {
            throw new KDBizException(ResManager.loadKDString("请到操作按钮中添加对应的通用映射配置。", "RealBalTailDiffAdjustHelper_5",SCMC_IM_BUSINESS,new Object[0]));
        }
        // A configured id whose mapping record no longer exists gets its own error, separate from
        // the not-configured case.
        matchSetting = BusinessDataServiceHelper.loadSingle(commonMap, "sbs_billfieldmapping");
        if (matchSetting == null) {
            throw new KDBizException(ResManager.loadKDString("映射配置不存在，请到按钮操作中配置其他映射。", "RealBalTailDiffAdjustHelper_6",SCMC_IM_BUSINESS,new Object[0]));
        }
        boolean enable = matchSetting.getBoolean("isenable");
        // A disabled setting is rejected, and the message names the setting by its number.
        if (!enable) {
            throw new KDBizException(String.format(ResManager.loadKDString("映射配置“%s”已禁用，请到“业务设置->通用配置->通用映射配置”中启用或在按钮操作中配置其他映射。",
                    "RealBalTailDiffAdjustHelper_7",SCMC_IM_BUSINESS,new Object[0]), matchSetting.getString("number")));
        }
        return matchSetting;
    }

    /**
     *  取字段映射
     *
     * @param matchSetting 匹配设置
     * @return 目标字段到源字段的映射
     */
    public static Map<String,String> getMapping(DynamicObject matchSetting){
        // Each column row yields one target-to-source pair.
        DynamicObjectCollection matchCol = matchSetting.getDynamicObjectCollection("colsmap");
        Map<String, String> colsMapping = new HashMap<>(matchCol.size() * 2);
        for (DynamicObject row : matchCol) {
            String selectValue = row.getString("selectvalue");
            // Only a null or "0" selectvalue is accepted; any other value aborts the whole
            // mapping.
            if (selectValue != null && !"0".equals(selectValue)) {
                throw new KDBizException(ResManager.loadKDString("计量尾差调整的通用映射配置中，字段映射的“取值”仅支持”源单字段“，请到“业务设置->通用配置->通用映射配置”中修改。",
                        "RealBalTailDiffAdjustHelper_8",SCMC_IM_BUSINESS,new Object[0]));
            }
            String targetObjCol = row.getString("targetobjcol");
            String sourceBillCol = row.getString("sourcebillcol");
            if (targetObjCol == null || sourceBillCol == null) {
                throw new KDBizException(ResManager.loadKDString("计量尾差调整的通用映射配置中，字段映射的“目标业务实体”或”来源单据“的“标识”不能为空，请到“业务设置->通用配置->通用映射配置”中修改。",
                        "RealBalTailDiffAdjustHelper_9",SCMC_IM_BUSINESS,new Object[0]));
            }
            // When two rows share a target key, the later row overwrites the earlier one.
            colsMapping.put(targetObjCol, sourceBillCol);
        }
        return colsMapping;
    }

    /**
     * 拼字段
     * @param bos 报表列表
     * @param colsMapping 映射
     * @param operateKey  操作键
     * @return  BillShowParameter
     */
    public static BillShowParameter buildAdjustBill(ReportList bos, Map<String,String> colsMapping,String operateKey){
        // The rows the user selected in the report grid are read here.
        int[] selectedRows = bos.getEntryState().getSelectedRows();
        IReportListModel reportModel = bos.getReportModel();
        Set<Object> orgIds = new HashSet<>();
        DynamicObjectCollection rowDataList = new DynamicObjectCollection();
        Long orgId = 0L;
        for (int rowIndex : selectedRows) {
            // 获取行对应的动态对象数据
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            // 对数量、基本数量、辅助数量要判断
            BigDecimal qty = rowData.getBigDecimal("qty");
            BigDecimal baseQty = rowData.getBigDecimal("baseqty");
            BigDecimal qty2nd = rowData.getBigDecimal("qty2nd");
            // For adjustin, a row is kept only if at least one of qty, baseqty or qty2nd is
            // negative. For example, qty -0.001 with the other two at 0 is kept, while all zero or
            // positive is skipped. For adjustout the test is mirrored: at least one must be
            // positive. Any other key keeps every row.
            if ("adjustin".equals(operateKey) && !(qty.compareTo(BigDecimal.ZERO) < 0 || baseQty.compareTo(BigDecimal.ZERO) < 0 || qty2nd.compareTo(BigDecimal.ZERO) < 0)) {
                continue;
            }
            if (("adjustout".equals(operateKey)) && !(qty.compareTo(BigDecimal.ZERO) > 0 || baseQty.compareTo(BigDecimal.ZERO) > 0 || qty2nd.compareTo(BigDecimal.ZERO) > 0)) {
                continue;
            }
            DynamicObject org = rowData.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getPkValue());
                // orgId ends as the org of the last kept row with an org; after the single-org
                // check below, that is the only org.
                orgId = (Long) org.getPkValue();
            }
            rowDataList.add(rowData);
        }
        // The message depends on the key: only adjustin gets the inbound text, and every other key
        // gets the outbound one.
        if (rowDataList.size() == 0) {
            String msg;
            if ("adjustin".equals(operateKey)) {
                msg = ResManager.loadKDString("不允许对数量或基本数量或辅助数量为正数的分录进行入库调整，请重新选择。",
                        "RealBalTailDiffAdjustHelper_1",SCMC_IM_BUSINESS,new Object[0]);
            } else {
                msg = ResManager.loadKDString("不允许对数量或基本数量或辅助数量为负数的分录进行出库调整，请重新选择。",
                        "RealBalTailDiffAdjustHelper_2",SCMC_IM_BUSINESS,new Object[0]);
            }
            throw new KDBizException(msg);
        }
        // Rows were kept but none carried an org, so no bill is built and null is returned.
        if (orgIds.isEmpty()) {
            return null;
        }
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能对同一库存组织下的数据进行尾差调整，请重新选择。",
                    "RealBalTailDiffAdjustHelper_3",SCMC_IM_BUSINESS,new Object[0]));
        }
        // 获取库存信息
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        Map<String, Object> paramMap = dealMaterialInvInfo(rowDataList, baseDataFilter, colsMapping, operateKey);
        BillShowParameter showParameter = new BillShowParameter();
        // adjustin opens im_otherinbill; every other key opens im_otheroutbill.
        showParameter.setFormId("adjustin".equals(operateKey) ? "im_otherinbill" : "im_otheroutbill");
        showParameter.setCustomParams(paramMap);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 处理物料库存信息，构建打开单据的参数
     * @param rowDataList 行数据列表
     * @param baseDataFilter 基础数据过滤器
     * @param colsMapping 映射
     * @param mode 操作键
     * @return Map<String, Object>
     */
    private static Map<String, Object> dealMaterialInvInfo(DynamicObjectCollection rowDataList, QFilter baseDataFilter, Map<String,String> colsMapping,String mode) {
        // 收集行数据中的物料主档Id
        List<Long> masterIds = new ArrayList<>(rowDataList.size());
        for (DynamicObject row : rowDataList) {
            DynamicObject material = row.getDynamicObject("material");
            // The material's own id is collected as the master id used in the inventory-info
            // filter.
            Long masterId = material.getLong("id");
            masterIds.add(masterId);
        }
        // 按物料主档Id和组织的基础数据范围过滤物料库存信息
        QFilter qFilter = new QFilter("masterid", "in", masterIds);
        qFilter.and(baseDataFilter);
        // 从缓存中加载基础数据
        Map<Object,DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache(
                "bd_materialinventoryinfo",
                "id",
                qFilter.toArray()
        );
        // 遍历加载数据获取 物料主档Id 到 库存信息Id 的对应关系
        Map<Long,Long> rowIdAndInvIdMap = new HashMap<>(materialDymLoad.size());
        // Builds a master-id to inventory-info-id map; if two inventory infos share a master, the
        // last one read wins.
        for(Map.Entry<Object,DynamicObject> materialDym :materialDymLoad.entrySet()){
            Long masterId = materialDym.getValue().getLong("masterid.id");
            rowIdAndInvIdMap.put(masterId,(Long) materialDym.getKey());
        }
        // Gathers, across all rows, each target key that received a Date value.
        Set<String> dateFields = new HashSet<>(4);
        // 构建行数据参数
        List<Map<String, Object>> rowParamList = new ArrayList<>();
        for (DynamicObject rowData : rowDataList) {
            Map<String, Object> rowParamMap = new HashMap<>(32);
            for (Map.Entry<String, String> entry : colsMapping.entrySet()) {
                String targetKey = entry.getKey();
                String sourceKey = entry.getValue();
                // A source field that is missing from the report row, or null in it, leaves that
                // target key out of the row's map.
                if (!rowData.containsProperty(sourceKey)) {
                    continue;
                }
                Object reportValue = rowData.get(sourceKey);
                if (reportValue == null) {
                    continue;
                }
                if (reportValue instanceof DynamicObject) {
                    // The material reference is replaced by its inventory-info id in this org, and
                    // its master id is stored under materialmasterid. If no inventory info is
                    // found, neither key is set.
                    if ("material".equals(sourceKey)) {
                        DynamicObject material = rowData.getDynamicObject(sourceKey);
                        Long rowDataMaterialId = material.getLong("masterid");
                        if(rowIdAndInvIdMap.containsKey(rowDataMaterialId)){
                            rowParamMap.put(targetKey, rowIdAndInvIdMap.get(rowDataMaterialId));
                            rowParamMap.put("materialmasterid",rowDataMaterialId);
                        }
                        continue;
                    } else {
                        // Other references pass their id, read through the "key.id" path.
                        rowParamMap.put(targetKey, rowData.get(sourceKey + ".id"));
                        continue;
                    }
                } else if (reportValue instanceof BigDecimal) {
                    BigDecimal qtyValue = rowData.getBigDecimal(sourceKey);
                    // Because && binds tighter than ||, a quantity with the wrong sign for the
                    // mode becomes zero and any other becomes its absolute value. For example,
                    // adjustin turns -2.5 into 2.5 and 3 into 0, and adjustout turns 4 into 4 and
                    // -1 into 0.
                    if("adjustin".equals(mode) && qtyValue.compareTo(BigDecimal.ZERO) > 0
                            || "adjustout".equals(mode) && qtyValue.compareTo(BigDecimal.ZERO) < 0){
                        qtyValue = BigDecimal.ZERO;
                    } else {
                        qtyValue = qtyValue.abs();
                    }
                    rowParamMap.put(targetKey, qtyValue);
                    continue;
                }
                // Strings, dates and other plain values are copied unchanged.
                rowParamMap.put(targetKey, reportValue);
                if (reportValue instanceof Date) {
                    dateFields.add(targetKey);
                }
            }
            rowParamList.add(rowParamMap);
        }

        // 构建参数
        Map<String, Object> paramMap = new HashMap<>(4);
        // The bill receives the row maps, two adjust flags, the mapping itself and the date field
        // keys.
        paramMap.put("rows", rowParamList);
        paramMap.put("isMeasureAdjust", true);
        paramMap.put("isNewAdjust", true);
        paramMap.put("colsmapping", colsMapping);
        paramMap.put("dateFields", dateFields);
        return paramMap;
    }
}
