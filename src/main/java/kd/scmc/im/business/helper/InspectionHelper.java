/*
 * Decides which inventory bill entries need quality inspection and applies the answer to the bills
 * and their forms. Each entry row becomes a parameter built from the supplier, the material master
 * and the inspection org, keyed by the row index. These are sent in one batch to the qcbd
 * MaterialInspectService, and the keys it reports as needing inspection come back as row indices.
 * checkNeedInspect writes the answers into each entry's isinspect flag and its left-to-inspect
 * quantities, and uses the material's purchase-inspection flag instead when KC0003 is off. A
 * second path follows the source links of a saved bill and locks the quantity cell of rows whose
 * source entry is marked for inspection; the class also maps business type numbers to inspection
 * business type ids and queries three inspection entities with shared column aliases.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

public class InspectionHelper {

    protected static final Log log = LogFactory.getLog(InspectionHelper.class);

    /**
     * 可创建出保存状态检验单的单据类型
     */
    private static String[] INSPECT_BILL_TYPES = new String[] { "sm_delivernotice", "sm_returnapply", "im_purreceivebill" };
    /**
     * Target entity types whose quantity editability handleQtyEnable controls; im_saloutbill is
     * handled separately there, by its business type number.
     */
    private static String[] INSPECT_BILL_QTY_ENABLE_TYPES = new String[] { "im_otheroutbill", "im_purinbill", "im_ospurinbill" };
    /**
     * Source-system value that the first entry of an im_purinbill or im_ospurinbill must carry
     * before handleQtyEnable goes on to lock quantities.
     */
    private static final String UNION_PUSH = "unionpush";
    private static final String BIZTYPE_NUMBER_QCP1 = "qcp-001";
    private static final String BIZTYPE_NUMBER_QCP2 = "qcp-002";
    private static final String BIZTYPE_NUMBER_QCNP = "qcnp-001";
    private static final String BIZTYPE_NUMBER_QCAS1 = "qcas-001";
    private static final String BIZTYPE_NUMBER_QCAS2 = "qcas-002";
    /** 转质检销售检验	 */
    private static final Set<String> BIZTYPE_NUMBER_TO_QCAS1_SET = new HashSet<>(Arrays.asList("210", "230", "240"));
    /**
     * Lookup sets for getBizTypeId; a number found in none of them falls back to qcp-001, and
     * "430" is tested before any set.
     */
    private static final Set<String> BIZTYPE_NUMBER_TO_QCAS2_SET = new HashSet<>(Arrays.asList("2101", "2401"));
    private static final Set<String> BIZTYPE_NUMBER_TO_QCP1_SET = new HashSet<>(Arrays.asList("110", "115", "130", "WX110"));
    private static final Set<String> BIZTYPE_NUMBER_TO_QCP2_SET = new HashSet<>(Arrays.asList("4011", "WX100"));


    /**
     * 根据执行行获取需要检验的行号
     *
     * @param purRecBill
     * @param checkIndex
     * @return Set<Integer>
     */
    public static Set<Integer> getNeedInspectByIndex(DynamicObject purRecBill, Collection<Integer> checkIndex) {
        // 1.构建接口参数
        Map<String, JSONObject> params = buildInspectionParams(purRecBill, checkIndex);
        // 2.调用检验判断接口
        Set<String> calInspectResult = InspectionHelper.calInspect(params);
        // 3.返回结果
        Set<Integer> result = new HashSet<>(calInspectResult.size());
        // Keys are the row indices that buildInspectionParams wrote as strings, so parsing them
        // back gives entry positions; for checkIndex [0, 3] where only row 3 needs inspection, the
        // result is {3}.
        for (String resultKey : calInspectResult) {
            result.add(Integer.valueOf(resultKey));
        }
        return result;
    }

    /**
     * 构建需要校验的物料 在对应的组织校验单参数
     *
     * @param purRecBill
     * @return java.util.Map<java.lang.String, com.alibaba.fastjson.JSONObject>
     */
    public static Map<String, JSONObject> buildInspectionParams(DynamicObject purRecBill, Collection<Integer> checkIndex) {
        // 1. 供应商
        DynamicObject supplier = purRecBill.getDynamicObject("supplier");
        // Without a supplier no parameter can be built, so the empty map makes calInspect return
        // an empty set and no row counts as needing inspection.
        if(supplier == null){
            return new HashMap<>();
        }
        Map<String, JSONObject> params = new HashMap<>(checkIndex.size());
        DynamicObjectCollection entries = purRecBill.getDynamicObjectCollection("billentry");
        // Each index is used as a position in billentry, so it must lie within the collection's
        // size.
        for (int index : checkIndex) {
            DynamicObject entry = (DynamicObject) entries.get(index);
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject inspectOrg = entry.getDynamicObject("insporg");
            // Rows lacking a material or an inspection org are left out of the map and are
            // therefore never reported as needing inspection.
            if (material == null || inspectOrg == null) {
                continue;
            }
            JSONObject objs = buildInspectionParam(supplier, material, inspectOrg);
            // The key is the row index as a string, so the service result can be mapped back to
            // the row.
            params.put(""+index, objs);
        }
        return params;
    }

    /**
     * 构建需要检验的物料 在对应的组织校验单参数
     * @param supplier 供应商
     * @param material 物料
     * @param inspectOrg 检验组织
     * @return
     */
    public static JSONObject buildInspectionParam(DynamicObject supplier, DynamicObject material, DynamicObject inspectOrg) {
        // Returns null rather than a partial parameter when any part is missing; the callers in
        // this class check material and inspection org before calling.
        if(supplier == null || material == null || inspectOrg == null){
            return null;
        }
        JSONObject objs = new JSONObject();
        objs.put("supplierId", supplier.getPkValue());
        // The material's masterid reference is sent rather than the material itself, so material
        // rows sharing a master get the same answer.
        objs.put("materialId", material.getDynamicObject("masterid").getPkValue());
        objs.put("inspectOrgId", inspectOrg.getPkValue());
        // Every parameter built here carries the qcp-001 business type, whatever the source bill's
        // type.
        objs.put("bizType", BIZTYPE_NUMBER_QCP1);
        return objs;
    }

    /**
     * 获取是否需要检查
     *
     * @param params 物料检查参数
     * @return Set<String> 需要检查的行号
     */
    public static Set<String> calInspect(Map<String, JSONObject> params) {
        // Several cases return an empty set, which callers read as "no row needs inspection": the
        // qcbd app is absent, KC0003 is off, or params is empty. A failed service call is thrown on.
        if (!MetaDataHelper.isBizAppExistQcbd()) {
            return new HashSet<>(0);
        }
        //KC0003 未启用质检时直接无需检验
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003")) {
            return new HashSet<>(0);
        }
        // 需检验的行集合
        Set<String> needInsp;
        if (!params.isEmpty()) {
            needInsp = new HashSet<>(params.size());
        } else {
            return new HashSet<>(0);
        }
        try {
            // The returned map is read with the same string keys as params; each value's
            // isNeedInspect flag decides inclusion, and a missing or false flag leaves the key
            // out.
            Map<String, JSONObject> result = (Map<String, JSONObject>) DispatchServiceHelper.invokeBizService("qmc", "qcbd", "MaterialInspectService",
                    "isNeedInspectBat", new Object[]{params});
            for (Map.Entry<String, JSONObject> entry : result.entrySet()) {
                JSONObject value = entry.getValue();
                Boolean isNeed = value.getBoolean("isNeedInspect");
                if (Boolean.TRUE.equals(isNeed)) {
                    needInsp.add(entry.getKey());
                }
            }
        } catch (Exception e) {
            // The stack trace is logged and the exception rethrown, so a failed service call
            // aborts the caller instead of being read as no inspection needed.
            log.info("调用 质检isNeedInspectBat接口异常，返回为：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        return needInsp;
    }

    /** 刷新分录是否需检验的字段
     * @param bills bills
     * */
    public static void checkNeedInspect(DynamicObject[] bills) {
        // The switch is read once and applies to every bill in the array.
        boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            // With the switch off this returns an empty set, and the loop below reads the material
            // flag instead of it.
            Set<String> needInspect = checkNeedInspect(entryList, bill.getDynamicObject("supplier"), enableImQmc);
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject entry = (DynamicObject) entryList.get(i);
                boolean oldIsInspect = entry.getBoolean("isinspect");
                // With KC0003 on, the row's position as a string is looked up in the service
                // result; otherwise the flag is copied from the material's ispurchaseinspect,
                // which needs every entry to have a material.
                if (enableImQmc) {
                    String index = String.valueOf(i);
                    boolean newIsInspect = needInspect.contains(index);
                    inspectNotEqAndUpdate(entry, oldIsInspect, newIsInspect);
                } else {
                    DynamicObject mat = entry.getDynamicObject("material");
                    boolean newIsInspect = mat.getBoolean("ispurchaseinspect");
                    inspectNotEqAndUpdate(entry, oldIsInspect, newIsInspect);
                }
            }
        }
    }

    /** 获取需检验的分录行号，相同供应商、物料、检验组织的行只调用一次接口
     * @param billEntryList billEntryList
     * @param supplier supplier
     * @param enableImQmc enableImQmc
     * @return Set<String>
     * */
    private static Set<String> checkNeedInspect(DynamicObjectCollection billEntryList, DynamicObject supplier, boolean enableImQmc) {
        // Rows sharing supplier, material master and inspection org are sent to the service once;
        // the first such row speaks for the group, and its answer is copied to the others.
        Set<String> needInspect = new HashSet<>();
        if (enableImQmc) {
            Set<Object> sendParamsSet = new HashSet<>();
            Map<String, Set<String>> map = new HashMap<>(16);
            Map<String, JSONObject> inspParams = new HashMap<>(16);
            // A missing supplier yields an empty set, so the caller sets every row's isinspect to
            // false.
            if(supplier == null){
                return needInspect;
            }
            for (int i = 0; i < billEntryList.size(); i++) {
                DynamicObject entry = (DynamicObject) billEntryList.get(i);
                if (entry.getDynamicObject("insporg") == null
                        || entry.getDynamicObject("material") == null) {
                    continue;
                }
                JSONObject inspParam =
                        buildInspectionParam(supplier, entry.getDynamicObject("material"), entry.getDynamicObject("insporg"));
                // The grouping key is the supplier id, material master id and inspection org id
                // written back to back as strings.
                StringBuilder sendParamBuilder = new StringBuilder(supplier.getPkValue().toString());
                Object masterId = entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
                Object inspOrgId = entry.getDynamicObject("insporg").getPkValue();
                sendParamBuilder.append(masterId.toString());
                sendParamBuilder.append(inspOrgId.toString());
                String sendParam = sendParamBuilder.toString();
                String index = String.valueOf(i);
                // Example: for rows 0, 1 and 2 where 0 and 2 share a key, map ends as {key0: [0,
                // 2], key1: [1]} and only "0" and "1" go into inspParams.
                if (sendParamsSet.contains(sendParam)) {
                    Set<String> indexSet = map.get(sendParam);
                    indexSet.add(index);
                } else {
                    sendParamsSet.add(sendParam);
                    // Here the key is new, so map has no set for it yet and a fresh ordered set
                    // starting with this row is stored; the LinkedHashSet keeps the sent row
                    // first.
                    Set<String> indexSet = map.get(sendParam);
                    if (CollectionUtils.isEmpty(indexSet)) {
                        indexSet = new LinkedHashSet<>();
                        indexSet.add(index);
                        map.put(sendParam, indexSet);
                    }
                    // Only the first row of each key goes into the request.
                    inspParams.put(index, inspParam);
                }
            }
            // Comes back empty when qcbd is absent, KC0003 is off, or no row had both a material
            // and an inspection org.
            needInspect = calInspect(inspParams);
            if(CollectionUtils.isEmpty(needInspect)){
                return needInspect;
            }
            Set<Map.Entry<String, Set<String>>> entrySet = map.entrySet();
            for (Map.Entry<String, Set<String>> entry : entrySet) {
                // The first index in each group is the one that was sent, so if it came back as
                // needing inspection all group members are added; continuing the example, a "0"
                // result also adds "2".
                if(needInspect.contains(entry.getValue().iterator().next())){
                    needInspect.addAll(entry.getValue());
                }
            }
        }
        return needInspect;
    }

    /** 处理是否不一致才进行设置
     * @param entry entry
     * @param oldIsInspect oldIsInspect
     * @param newIsInspect newIsInspect*/
    private static void inspectNotEqAndUpdate(DynamicObject entry, boolean oldIsInspect, boolean newIsInspect) {
        // Nothing is written when the flag is unchanged, so existing left-to-inspect quantities
        // and emrelease survive a refresh that gives the same answer.
        if (oldIsInspect != newIsInspect) {
            entry.set("isinspect", newIsInspect);
            BigDecimal leftInspQty = BigDecimal.ZERO;
            BigDecimal leftInspBaseQty = BigDecimal.ZERO;
            // Example: a row switched on with qty 10 and baseqty 20 gets leftinspqty 10 and
            // leftinspbaseqty 20; a row switched off gets zero for both.
            if (newIsInspect) {
                leftInspQty = entry.getBigDecimal("qty");
                leftInspBaseQty = entry.getBigDecimal("baseqty");
            }
            //设置剩余检验数量
            entry.set("leftinspqty",leftInspQty);
            entry.set("leftinspbaseqty",leftInspBaseQty);
            if(!newIsInspect) {
                //不需检验时 emrelease 置为 false
                entry.set("emrelease",false);
            }
        }
    }

    /**
     * 获取默认的检验组织
     *
     * @param requireOrg 需求组织
     * @return 检验组织
     */
    public static DynamicObject getInspOrg(DynamicObject requireOrg) {
        if (requireOrg == null) {
            return null;
        }
        Long requiredOrgId = requireOrg.getLong("id");
        // The org ids returned for the requirement org and the given type code are searched; a
        // null or empty list means no inspection org can be defaulted.
        List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("", "06", requiredOrgId);
        if (allToOrg == null || allToOrg.isEmpty()) {
            return null;
        }
        // 如果组织列表包含需求组织，则直接使用需求组织作为默认组织
        if (allToOrg.contains(requiredOrgId)) {
            return requireOrg;
        } else {
            // When the requirement org is not itself in the list, the first id in the list is
            // loaded as a full bos_org object.
            return BusinessDataServiceHelper.loadSingle(allToOrg.get(0), "bos_org");
        }
    }

    public static DynamicObjectCollection getIncomingInspectInfo(QFilter[] qFilters) {
        String billentity = "qcp_incominginspct";
        // The three query methods alias their columns to the same names (billid, billno,
        // inspsrcbillentity, entryid, materialid, unit, qty, inspectionresult) so their rows can
        // be handled alike; here qty is the base qualified quantity and inspectionresult is the
        // constant '0'.
        String select = "id as billid,billno,'qcp_incominginspct' as inspsrcbillentity,matintoentity.id as entryid, "+
                "matintoentity.materialid as materialid,matintoentity.baseunit as unit,matintoentity.basequaliqty as qty,'0' as inspectionresult";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billentity, select, qFilters);
        return dynamicObjectCollection;
    }

    public static DynamicObjectCollection getBadDealInfo(QFilter[] qFilters) {
        String billentity = "qcp_baddeal";
        // The inspection result comes from each material entry's handmethed field, and qty from
        // its base quantity.
        String select = "id as billid,billno,'qcp_baddeal' as inspsrcbillentity,materialentry.id as entryid, "+
                "materialentry.materielid as materialid,materialentry.baseunit as unit,materialentry.baseqty as qty,materialentry.handmethed as inspectionresult";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billentity, select, qFilters);
        return dynamicObjectCollection;
    }

    public static DynamicObjectCollection getUrgentpassInfo(QFilter[] qFilters) {
        String billentity = "qcp_urgentpass";
        // No entity field is read for inspectionresult here; it is a constant, and qty is the
        // entry's base quantity.
        String select = "id as billid,billno,'qcp_urgentpass' as inspsrcbillentity,materialentry.id as entryid, "+
                "materialentry.materialid as materialid,materialentry.baseunit as unit,materialentry.baseqty as qty,'' as inspectionresult";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billentity, select, qFilters);
        return dynamicObjectCollection;
    }

    /*
     * 保存状态下，源单分录需检验的行不允许修改数量
     **/
    public static void enableQtyEdit(IDataModel model, IFormView view, Long billId) {
        // 保存状态下才根据是否检验来进行控制数量是否可以录入
        if(!"A".equals(model.getValue("billstatus"))){
            // Bills in any status other than A keep their quantity fields as they are.
            return;
        }
        String entityType = model.getDataEntityType().getName();
        // Collects the source entry ids flagged isinspect among this bill's direct source rows.
        Set<Long> inspectEntryIdSet = isInspectBill(entityType, new Long[]{billId});
        if (ObjectUtils.isNotEmpty(inspectEntryIdSet)) {
            DynamicObjectCollection rows = model.getEntryEntity("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Each row's link rows carry its source entry id in billentry_lk_sid; a row's qty
                // is locked if any of its links matches a flagged id.
                DynamicObjectCollection lkRows = row.getDynamicObjectCollection("billentry_lk");
                for (DynamicObject lkRow : lkRows) {
                    Long sentryid = lkRow.getLong("billentry_lk_sid");
                    if (inspectEntryIdSet.contains(sentryid)) {
                        view.setEnable(Boolean.FALSE, i, "qty");
                    }
                }
            }
        }
    }

    /**
     * 根据单据id 获取上游单据中需要检验的源单分录
     *
     * @param entityType 单据标识
     * @param billIds    单据ID
     * @return 需检验的源单分录id inspectEntryIdSet
     */
    public static Set<Long> isInspectBill(String entityType, Long[] billIds) {
        Set<Long> inspectEntryIdSet = new HashSet<>(4);
        // 获取上游单据
        Map<Long, List<BFRow>> map = BFTrackerServiceHelper.findDirtSourceBills(entityType, billIds);
        if (MapUtils.isEmpty(map)) {
            return Collections.emptySet();
        }
        Long tableId = null;
        Set<Long> srcEntryIdSet = new HashSet<>(billIds.length);
        Map<Long, Map<Long, Long>> idMap = new HashMap<>();
        for (Map.Entry<Long, List<BFRow>> entry : map.entrySet()) {
            for (BFRow bfRow : entry.getValue()) {
                // tableId is overwritten for each link row, so the table of the last row visited
                // decides which source entity type is queried for all collected entry ids.
                tableId = bfRow.getSId().getTableId();
                Long srcEntryId = bfRow.getSId().getEntryId();
                srcEntryIdSet.add(srcEntryId);

                Long tgtBillId = bfRow.getId().getBillId();
                Long tgEntryId = bfRow.getId().getEntryId();

                Map<Long, Long> tgtMap = idMap.get(srcEntryId);
                if (null == tgtMap) {
                    tgtMap = new HashMap<>(2);
                    idMap.put(srcEntryId, tgtMap);
                }
                tgtMap.put(tgEntryId, tgtBillId);
            }
        }
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
        String srcEntityType = tableDefine.getEntityNumber();
        // Source types outside INSPECT_BILL_TYPES give an empty set, so quantities stay editable.
        if (!ArrayUtils.contains(INSPECT_BILL_TYPES, srcEntityType)) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("billentry.id", "in", srcEntryIdSet);
        String selectProperties = "id,billentry.id as entryid,billentry.isinspect as isinspect";
        // 查询源单分录
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(InvBillHelper.class.getName(), srcEntityType, selectProperties,
                qFilter.toArray(), null)) {
            // 收集需要检验的源单分录id
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long srcEntryId = row.getLong("entryId");
                Boolean isinspect = row.getBoolean("isinspect");
                if (BooleanUtils.isTrue(isinspect)) {
                    inspectEntryIdSet.add(srcEntryId);
                }
            }
        }
        return inspectEntryIdSet;
    }

    /**
     * 获取是否需要检查
     *
     * @param params
     * @return java.util.Set<Object> 需要检查的id
     */
    public static Set<Object> calInspectForApi(List<Map<String, Object>> params) {
        // Unlike calInspect, no app or KC0003 check is made, so the service is called even for an
        // empty list.
        Set<Object> needInsp  = new HashSet<>(params.size());
        try {
            log.info("[InspectionHelper.calInspectForApi]调用质检isNeedInspectForApi接口参数："+params);
            List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("qmc", "qcbd", "MaterialInspectService",
                    "isNeedInspectForApi", new Object[]{params});
            log.info("[InspectionHelper.calInspectForApi]调用质检isNeedInspectForApi接口结果："+result);
            for(Map<String,Object> map: result){
                Object isNeedInspect = map.get("isNeedInspect");
                // The flag is compared as text ignoring case, so a Boolean true and a "TRUE"
                // string both count; the map's id value is collected as returned.
                if(isNeedInspect!=null && "true".equalsIgnoreCase(isNeedInspect.toString())){
                    needInsp.add(map.get("id"));
                }
            }
        } catch (Exception e) {
            log.info("[InspectionHelper.calInspectForApi]调用质检isNeedInspectForApi接口异常："+ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        return needInsp;
    }


    /**
     * 传入业务类型的number，转换成质检新建的业务类型id
     * @param bizTypeNo 传入业务类型的number
     * @return 质检新建的业务类型id
     */
    public static Long getBizTypeId(String bizTypeNo){
        // Default when bizTypeNo matches nothing, including null.
        String number = BIZTYPE_NUMBER_QCP1;
        if("430".equals(bizTypeNo)) {
            number = BIZTYPE_NUMBER_QCNP;
        }
        else if (BIZTYPE_NUMBER_TO_QCAS1_SET.contains(bizTypeNo)) {
            number = BIZTYPE_NUMBER_QCAS1;
        }
        else if (BIZTYPE_NUMBER_TO_QCAS2_SET.contains(bizTypeNo)) {
            number = BIZTYPE_NUMBER_QCAS2;
        }
        else if (BIZTYPE_NUMBER_TO_QCP1_SET.contains(bizTypeNo)) {
            number = BIZTYPE_NUMBER_QCP1;
        }
        else if (BIZTYPE_NUMBER_TO_QCP2_SET.contains(bizTypeNo)) {
            number = BIZTYPE_NUMBER_QCP2;
        }
        QFilter qFilter = new QFilter("number", "=", number);
        // The bd_biztype row whose number equals the chosen code is read through the cache, and
        // its id is returned.
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", "id,number", qFilter.toArray());
        return bizType.getLong("id");
    }

    /**
     * 其他出库、采购入库、委外入库单，以及业务类型不为210的销售出库单，控制数量是否可编辑；
     * 采购入库、委外入库单只处理第一行来源系统为unionpush的单据
     *
     * @param model
     * @param formView
     * @param billId
     */
    public static void handleQtyEnable(IDataModel model, IFormView formView, Long billId) {
        String entityType = model.getDataEntityType().getName();
        // Reads biztype.number from the bill's own data entity.
        String bizNum=model.getDataEntity().getString("biztype.number");
        // Goes on when the type is in INSPECT_BILL_QTY_ENABLE_TYPES, or is an im_saloutbill whose
        // business type number is not "210"; every other bill returns at once.
        if(!ArrayUtils.contains(INSPECT_BILL_QTY_ENABLE_TYPES, entityType)
                && (!("im_saloutbill".equals(entityType) && !"210".equals(bizNum)))){
            return;
        }
        // 入库单只控制unionpush生成的单据数量的可编辑性
        if("im_purinbill".equals(entityType) || "im_ospurinbill".equals(entityType) ){
            DynamicObjectCollection entryList = model.getDataEntity().getDynamicObjectCollection("billentry");
            if(entryList == null || entryList.isEmpty()){
                return;
            }
            String srcSystem = entryList.get(0).getString("srcsystem");
            if(!UNION_PUSH.equals(srcSystem)){
                return;
            }
        }
        // im_otheroutbill and qualifying im_saloutbill bills reach this point without the
        // srcsystem check.
        enableQtyEdit(model, formView, billId);
    }

}
