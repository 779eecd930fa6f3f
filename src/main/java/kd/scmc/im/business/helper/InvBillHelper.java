/*
 * Static helpers for inventory bills that classify a bill key and entry key as the outbound or
 * inbound side, and read the virtual and initial-bill flags only for the forms that carry them.
 * Other helpers build the query filters used for configure codes and track numbers, and fill line
 * type and material name on imported entry rows. No state is kept between calls. The import
 * handler fills the material map passed in by the caller and reads it back within the same call.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 库存单据工具类
 */
public class InvBillHelper {

    /**
     * @param billName:单据标识
     * @param entryName:单据体标识
     * @return boolean:判断是否为出库
     * @Description 判断是否为出库
     */
    public static boolean isOutEntry(String billName, String entryName) {
        // Both keys are required: an empty one raises a business exception instead of returning
        // false.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_0",
                    "scmc-im-business", new Object[0]));
        }
        boolean isOut = false;
        // The transfer forms im_transdirbill and im_locationtransfer also appear in isInEntry, so
        // one bill can be both out and in. For assembly the afterentity entries are the outbound
        // side, while adjustment and disassembly use billentry as outbound. Any bill key not
        // listed returns false.
        switch (billName) {
            case "im_saloutbill":
            case "im_otheroutbill":
            case "im_materialreqoutbill":
            case "im_transoutbill":
            case "im_transdirbill":
            case "im_locationtransfer":
                isOut = true;
                break;
            case "im_assembbill":
                if ("afterentity".equals(entryName)) {
                    isOut = true;
                }
                break;
            case "im_adjustbill":
            case "im_disassemblebill":
                if ("billentry".equals(entryName)) {
                    isOut = true;
                }
                break;
        }
        return isOut;
    }

    /**
     * @param billName:单据标识
     * @param entryName:单据体标识
     * @return boolean:判断是否为入库
     * @Description 判断是否为入库
     */
    public static boolean isInEntry(String billName, String entryName) {
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否入库，请确认。", "InvBillHelper_1",
                    "scmc-im-business", new Object[0]));
        }
        boolean isIn = false;
        // This mirrors isOutEntry. For im_assembbill the billentry side is inbound, and for
        // adjustment and disassembly the afterentity side is inbound. For example, (im_adjustbill,
        // afterentity) gives true here and false in isOutEntry.
        switch (billName) {
            case "im_initbill":
            case "im_purreceivebill":
            case "im_purinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_transdirbill":
            case "im_locationtransfer":
            case "im_productinbill":
                isIn = true;
                break;
            case "im_assembbill":
                if ("billentry".equals(entryName)) {
                    isIn = true;
                }
                break;
            case "im_adjustbill":
            case "im_disassemblebill":
                if ("afterentity".equals(entryName)) {
                    isIn = true;
                }
                break;
        }
        return isIn;
    }

    /**
     * @param bill：单据实体
     * @return boolean:是否虚拟单据
     * @Description 是否虚拟单据，其他单据默认为否
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        // The form id is the entity type name. Only these four forms read the isvirtualbill
        // property; every other form answers false without reading it.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_transinbill":
            case "im_saloutbill":
            case "im_transoutbill":
                return bill.getBoolean("isvirtualbill");
        }
        return false;
    }

    /**
     * @param bill：单据实体
     * @return boolean:是否初始化单
     * @Description 是否初始化单,只有采购入库单和销售出库单有初始化单单据
     */
    public static boolean isInitBill(DynamicObject bill) {
        // Only these two forms read isinitbill; any other form answers false.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
                return bill.getBoolean("isinitbill");
        }
        return false;
    }

    /**
     * @param masterId:物料主档id
     * @return 配置号QFilter条件
     */
    public static QFilter getConfigureCodeFilter(final Object masterId) {
        // All conditions are joined with AND: the configure code record and its material must both
        // have status C and enable 1, and the material id must equal masterId.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material.status", "=", "C");
        qFilter.and("material.enable", "=", "1");
        qFilter.and("material.id", "=", masterId);
        return qFilter;
    }


    /**
     * @return QFilter 跟踪号QFilter条件
     * @Description 获取跟踪号QFilter条件
     */
    public static QFilter getTrackNumberFilter() {
        // Same status and enable conditions as the configure code filter, with trackstatus 0
        // added.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("trackstatus", "=", "0");
        return qFilter;
    }

    /**
     * @param bill:单据实体
     * @Description 从数据源导入后处理默认赋值
     */
    public static void handleDefaultValueAfterImport(IDataModel bill, Map<String, Object> sourceData, Map<String, DynamicObject> materialCacheMap) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> listData = (List<Map<String, Object>>) sourceData.get("billentry");
        // Without a billentry list in the source data, nothing is loaded or changed.
        if (listData == null) {
            return;
        }
        List<Object> materialNums = new ArrayList<>(16);
        for (Map<String, Object> row : listData) {
            @SuppressWarnings("unchecked")
            Map<String, Object> materialMap = (Map<String, Object>) row.get("material");
            // Rows without a material map, or with a blank number, are skipped and add nothing to
            // the IN list.
            if (materialMap != null && StringUtils.isNotBlank((String) materialMap.get("number"))) {
                Object number = materialMap.get("number");
                materialNums.add(number);
            }
        }
        // All collected numbers are loaded in one cached call. Results are added to the caller's
        // map keyed by the id string, so entries put there before this call are matched too.
        Map<Object, DynamicObject> materialDymMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id,name,isdisposable", new QFilter("number", "in", materialNums).toArray());
        for (DynamicObject materialDym : materialDymMap.values()) {
            materialCacheMap.put(materialDym.getString("ID"), materialDym);
        }
        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        // With no bill type there is no default line type, and existing empty line types stay
        // empty.
        LineTypeParam lineTypeParam = billType == null ? null : BillTypeMaterialHelper.getOneLineTypeByBillType(billType.getLong("id"));
        DynamicObjectCollection billEntries = bill.getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntries.size(); i++) {
            DynamicObject billEntry = (DynamicObject) billEntries.get(i);
            DynamicObject material = billEntry.getDynamicObject("material");
            if (material != null) {
                DynamicObject masterObj = material.getDynamicObject("masterid");
                if (masterObj != null) {
                    // Rows are matched by their material's master id against that map. A row whose
                    // material is not in the map is left untouched.
                    DynamicObject cacheMaterial = materialCacheMap.get(masterObj.getString("id"));
                    if (cacheMaterial != null) {
                        // A line type already present on the row is kept; only empty ones get the
                        // bill type's default.
                        if (billEntry.get("linetype") == null && lineTypeParam != null) {
                            // 行类型处理
                            Long lineTypeId = lineTypeParam.getDeafaultLineType();
                            bill.setValue("linetype", lineTypeId, i);
                        }
                        // A non-disposable material always has its name overwritten. A disposable
                        // material keeps a name already on the row and only gets the cached name
                        // when the row has none.
                        boolean isDisposable = cacheMaterial.getBoolean("isdisposable");
                        if (!isDisposable || billEntry.get("materialname") == null) {
                            // 物料名称处理
                            bill.setValue("materialname", cacheMaterial.getString("name"), i);
                        }
                    }
                }
            }
        }
    }

}
