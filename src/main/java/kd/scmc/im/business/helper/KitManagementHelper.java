/*
 * Supports a sales bill form whose "billentry" grid mixes kit parent rows, kit child rows and
 * standard rows, where child rows are tied to their parent by sharing its kitpid. A quantity
 * change on a kit parent sends the parent's base quantity to a remote service and writes each
 * child's returned quantity back into the grid. Deleting rows takes two steps: deleteKitRow
 * cancels the delete event and opens a confirm box that carries the row indexes as JSON, and
 * confirmCallBack deletes those rows once the user confirms. calMaxBaseQty turns audited outbound
 * child quantities into per-parent limits, and reCheckInspectBill walks link records upstream to
 * find delivery notices and return applications whose inspection flag can exempt rows from the
 * deletion ban.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Stateless holder of static methods; every method works on the view, model, page cache or maps
 * passed in.
 */
public class KitManagementHelper {

    /**
     * Entity key used both for bill queries and for loading that entity's link table definition; a
     * row counts as inspected only when its source is this entity or SM_RETURNAPPLY.
     */
    private static final String SM_DELIVERNOTICE = "sm_delivernotice";
    private static final String SM_RETURNAPPLY = "sm_returnapply";

    /**
     * 标题: 设置“单价、单价(含税)、实际单价、实际单价(含税)、税额、金额、价税合计、税率”字段禁用。
     * 描述:
     *
     * @param view     -
     * @param rowIndex -
     */
    public static void setPriceAmtEnable(IFormView view, int rowIndex) {
        //获取模型
        IDataModel model = view.getModel();
        // Disabling applies only to kit parent and kit child rows; other rows are left as they
        // are, and nothing here enables the fields again.
        Object productType = model.getValue("kitproducttype", rowIndex);
        boolean result = "kitparent".equals(productType) || "kitchild".equals(productType);
        if (result) {
            //设置禁用的字段
            view.setEnable(Boolean.FALSE, rowIndex,
                    new String[]{"price", "priceandtax", "actualprice", "actualtaxprice", "taxrateid", "taxamount", "amount", "amountandtax"});
        }
    }

    /**
     * 重新计算子项数量
     *
     * @param view     表单窗口
     * @param rowIndex 数量修改的行
     * @param propName 变化的字段名
     */
    public static void reCalKitChildQty(IFormView view, int rowIndex, String propName) {
        IDataModel model = view.getModel();
        // Only a change to qty triggers the recalculation, so edits to other fields, including
        // baseqty, leave the children untouched.
        if (!"qty".equals(propName)) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", rowIndex);
        String productType = entryRowEntity.getString("kitproducttype");
        String kitTransferModel = entryRowEntity.getString("kittransfermodel");
        // Only a kit parent in "kit" transfer mode drives its children; a "nonkit" parent or a
        // child row edited directly returns without effect.
        if ("kit".equals(kitTransferModel) && "kitparent".equals(productType)) {
            String mainBillEntity = entryRowEntity.getString("mainbillentity");
            long mainBillId = entryRowEntity.getLong("mainbillid");
            long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
            BigDecimal baseQty = entryRowEntity.getBigDecimal("baseqty");
            // The service takes a list of requests; a single request is sent for this parent,
            // keyed by its main bill entity, bill id and entry id, with the parent's current base
            // quantity.
            List<Map<String, Object>> parameters = new ArrayList<>();
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("billEntity", mainBillEntity);
            parameter.put("billId", mainBillId);
            parameter.put("billEntryId", mainBillEntryId);
            parameter.put("baseQty", baseQty);
            parameters.add(parameter);
            String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "expandKitStructure", new Object[]{parameters});
            // The JSON keys are parsed as strings, so the lookup below uses the entry id as text.
            Map<Long, Map<String, Object>> result = JSON.parseObject(expandKitStructures, Map.class);
            // An empty or unparsable-to-content reply leaves all child quantities as they were.
            if (result == null || result.isEmpty()) {
                return;
            }
            Map<String, Object> kitQtyPriceMap = result.get(String.valueOf(mainBillEntryId));
            Object status = kitQtyPriceMap.get("status");
            // A "FAIL" status for this parent entry means the kit could not be expanded, so the
            // children keep their quantities.
            if ("FAIL".equals(status)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitQtyPriceMap.get("child");
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                return;
            }
            // The parent's kitpid is the key that ties child rows to it; only children with the
            // same kitpid and "kit" mode are updated.
            Long pid = entryRowEntity.getLong("kitpid");
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
            List<Long> childRowMainEntryIds = new ArrayList<>(16);
            // The scan runs over the whole grid, not just the rows near the parent, because child
            // rows can sit anywhere in the entry.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String kitProductType = entry.getString("kitproducttype");
                String transferModel = entry.getString("kittransfermodel");
                Long childPid = entry.getLong("kitpid");
                if ("kitchild".equals(kitProductType) && "kit".equals(transferModel) && pid.equals(childPid)) {
                    long childRowMainEntryId = entry.getLong("mainbillentryid");
                    //同一子项分录已计算过时，其余行数量置0
                    if (childRowMainEntryIds.contains(childRowMainEntryId)) {
                        model.setValue("qty", BigDecimal.ZERO, i);
                    } else {
                        Map<String, Object> childQtyMap = childEntryQtyMap.get(String.valueOf(childRowMainEntryId));
                        BigDecimal calChildBaseQty = (BigDecimal) childQtyMap.get("baseQty");
                        DynamicObject material = entry.getDynamicObject("material");
                        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                        DynamicObject unit = entry.getDynamicObject("unit");
                        // The service returns base-unit quantities, so each value is converted to
                        // the row's own unit before it is written to qty.
                        BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, calChildBaseQty, unit);
                        model.setValue("qty", qty, i);
                        childRowMainEntryIds.add(childRowMainEntryId);
                    }
                }
            }
            // The tip is shown whenever the parent is a kit parent in kit mode and the service
            // returned child data, even if no matching child row was found.
            view.showTipNotification(ResManager.loadKDString("成套发货时，修改父项数量将联动所有子项数量。", "KitManagementHelper_0", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * 标题: 删除父项/子项分录行
     * 描述:
     *
     * @param plugin 插件类
     * @param view   表单窗口
     * @param e      删除行事件参数
     */
    public static void deleteKitRow(IFormPlugin plugin, IFormView view, BeforeDeleteRowEventArgs e) {
        IDataModel model = view.getModel();
        List<Integer> selectParentRows = new ArrayList<>(16);
        List<Integer> selectChildRows = new ArrayList<>(16);
        List<Integer> selectStandardRows = new ArrayList<>(16);
        List<Long> pidList = new ArrayList<>(16);
        //选中的行
        int[] rowIndexs = e.getRowIndexs();
        // Row indexes are sorted into parent, child and standard lists by kitproducttype; parents
        // also record their kitpid so their children can be found next.
        for (int rowIndex : rowIndexs) {
            Object productType = model.getValue("kitproducttype", rowIndex);
            if ("kitparent".equals(productType)) {
                selectParentRows.add(rowIndex);
                Long pid = (Long) model.getValue("kitpid", rowIndex);
                pidList.add(pid);
            } else if ("kitchild".equals(productType)) {
                selectChildRows.add(rowIndex);
            } else if ("standard".equals(productType)) {
                selectStandardRows.add(rowIndex);
            }
        }
        //没有勾选父项和子项，返回
        if (selectChildRows.isEmpty() && selectParentRows.isEmpty()) {
            return;
        }
        // The default delete is stopped here; the rows are removed later by confirmCallBack after
        // the user confirms the dialog.
        e.setCancel(true);
        List<Integer> pidChildRows = new ArrayList<>(16);
        //套件子项
        Map<Long, List<Integer>> kitKidRowMap = new HashMap<>(16);
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            long pid = entry.getLong("kitpid");
            String productType = entry.getString("kitproducttype");
            String kitTransferModel = entry.getString("kittransfermodel");
            // Any child whose parent is selected is added to the delete set, even if the user did
            // not tick it, so a parent is never deleted without its children.
            if ("kitchild".equals(productType) && pidList.contains(pid)) {

                pidChildRows.add(i);
            }
            // kitKidRowMap groups every kit-mode child row in the grid by its mainbillentryid;
            // delSelectChildRows uses these groups to check whether a selection covers a whole
            // group.
            if ("kitchild".equals(productType) && "kit".equals(kitTransferModel)) {
                long mainBillEntryId = entry.getLong("mainbillentryid");
                kitKidRowMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
                kitKidRowMap.get(mainBillEntryId).add(i);
            }
        }
        // After this removal selectChildRows holds only children picked on their own, without
        // their parent.
        selectChildRows.removeAll(pidChildRows);
        if (!selectChildRows.isEmpty()) {
            // Parents, their children and standard rows are passed on together so they are deleted
            // in the same confirm step as the lone children.
            selectStandardRows.addAll(selectParentRows);
            selectStandardRows.addAll(pidChildRows);
            delSelectChildRows(plugin, view, selectChildRows, selectStandardRows, kitKidRowMap);
        } else {
            //选中的子项都属于选中的父项
            List<Integer> deleteRows = new ArrayList<>(selectParentRows);
            deleteRows.addAll(pidChildRows);
            deleteRows.addAll(selectStandardRows);
            String delKitParentMsg = ResManager.loadKDString("删除父项物料同时将删除所有子项物料，是否删除？", "KitManagementHelper_1", "scmc-im-business",
                    new Object[0]);
            showDelConfirm(plugin, view, deleteRows, delKitParentMsg);
        }
    }

    /**
     * Decides what happens to children selected without their parent: kit-mode children are
     * checked against their groups, non-kit children can be deleted directly.
     */
    private static void delSelectChildRows(IFormPlugin plugin, IFormView view, List<Integer> selectChildRows, List<Integer> selectStandardRows, Map<Long, List<Integer>> kitKidRowMap) {
        IDataModel model = view.getModel();
        //选中的“成套发货”的子项物料
        List<Integer> kitSelectChildRows = new ArrayList<>(16);
        List<Integer> noKitSelectChildRows = new ArrayList<>(16);
        for (Integer selectChildRow : selectChildRows) {
            Object kitTransferModel = model.getValue("kittransfermodel", selectChildRow);
            if ("kit".equals(kitTransferModel)) {
                kitSelectChildRows.add(selectChildRow);
            } else if ("nonkit".equals(kitTransferModel)) {
                noKitSelectChildRows.add(selectChildRow);
            }
        }
        //1.选中“成套发货”的子项，根据mainBillEntryId判断当前数据是否属于套件物料，若属于，则子项仅允许全部删除
        if (!kitSelectChildRows.isEmpty()) {
            List<Integer> delForBidChildRows = new ArrayList<>(16);
            // removeAll changes the lists inside kitKidRowMap, which is safe because that map is
            // built fresh for each delete event; a copy keeps the full group for the ban list.
            for (Map.Entry<Long, List<Integer>> kitKidRowEntry : kitKidRowMap.entrySet()) {
                List<Integer> kitKidRowList = kitKidRowEntry.getValue();
                List<Integer> origKitKidRows = new ArrayList<>(kitKidRowList);
                kitKidRowList.removeAll(kitSelectChildRows);
                // A group whose every row is selected goes into the ban list; for example group
                // [3, 5] with rows 3 and 5 selected is banned, while selecting only row 3 leaves
                // [5] and no ban.
                if (kitKidRowList.isEmpty()) {
                    delForBidChildRows.addAll(origKitKidRows);
                }
            }
            //检查是否有全检的行，有则去除
            List<Integer> inspectRows = getInspectRows(delForBidChildRows, model);
            // Rows whose source delivery notice or return application entry is flagged for
            // inspection are exempt from the ban.
            delForBidChildRows.removeAll(inspectRows);
            if (!delForBidChildRows.isEmpty()) {
                //弹出提示，不允许删除
                String delForBidMsg = ResManager.loadKDString("成套发货的套件子项不允许单独删除，请直接删除父项。", "KitManagementHelper_2",
                        "scmc-im-business", new Object[0]);
                view.showTipNotification(delForBidMsg);
                // One banned row stops the whole deletion, including the standard and non-kit rows
                // in the selection.
                return;
            }
            List<Integer> deleteRows = new ArrayList<>(kitSelectChildRows);
            deleteRows.addAll(selectStandardRows);
            deleteRows.addAll(noKitSelectChildRows);
            String delKitKidMsg = ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3", "scmc-im-business", new Object[0]);
            showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
        } else if (!noKitSelectChildRows.isEmpty()) {//2.未选中“成套发货”的子项
            //直接删除
            List<Integer> deleteRows = new ArrayList<>(noKitSelectChildRows);
            deleteRows.addAll(selectStandardRows);
            String delKitKidMsg = ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3", "scmc-im-business", new Object[0]);
            showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
        }
    }

    /**
     * The row indexes travel inside the dialog's custom value as JSON, and the "deleteKitRow"
     * callback id is how confirmCallBack recognises the reply.
     */
    private static void showDelConfirm(IFormPlugin plugin, IFormView view, List<Integer> deleteRows, String tipMsg) {
        Map<Object, Object> confirmInfo = new HashMap<>(2);
        confirmInfo.put("deleteRows", deleteRows);
        // The listener names the plugin as the receiver of the closed event, so the plugin's
        // handler must pass that event to confirmCallBack.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("deleteKitRow", plugin);
        view.showConfirm(tipMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));

    }

    /**
     * 确认弹框回调，删除子项
     *
     * @param e         -
     * @param pageCache -
     * @param view      -
     */
    public static void confirmCallBack(MessageBoxClosedEvent e, IPageCache pageCache, IFormView view) {
        IDataModel model = view.getModel();
        String callBackId = e.getCallBackId();
        String customValue = e.getCustomVaule();
        MessageBoxResult result = e.getResult();
        // Replies from other dialogs, or replies without a payload, are ignored.
        if (callBackId == null || customValue == null) {
            return;
        }
        // The dialog is opened with OK and Cancel buttons, and rows are deleted only when the
        // result equals MessageBoxResult.Yes.
        if ("deleteKitRow".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
            @SuppressWarnings("unchecked")
            List<Integer> deleteRows = (List<Integer>) confirmInfo.get("deleteRows");
            // The cache flag is "false" while deleteEntryRows runs and "true" afterwards, so code
            // that reads the page cache during the deletion can tell it is still in progress.
            pageCache.put("completeDeleteKitRows", "false");
            // The JSON round trip yields a List of Integer, which is unboxed into the int[] that
            // deleteEntryRows needs.
            int[] deleteRowArr = Arrays.stream(deleteRows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("billentry", deleteRowArr);
            pageCache.put("completeDeleteKitRows", "true");
        }
    }

    /**
     * 计算“最大可出库基本数量”，“最大未核销基本数量”
     *
     * @param kitResult    父项结果数据
     * @param bluePids     蓝字的pid
     * @param redPids      红字的pid
     * @return Map<Long, Map < String, BigDecimal>>
     */
    public static Map<Long, Map<String, BigDecimal>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
        //各父项分录的最大数量
        Map<Long, Map<String, BigDecimal>> maxBaseQtyMap = new HashMap<>(16);
        //去除子项不出库的父项数据
        filterKitResult(kitResult);
        // kitResult is keyed by parent entry id and has already been trimmed in place by
        // filterKitResult, so the caller's map changes too; if no parent is left, an empty result
        // is returned.
        Set<Long> pidSet = kitResult.keySet();
        if (pidSet.isEmpty()) {
            return new HashMap<>(1);
        }
        //1.计算出库基本数量
        //过滤已审核，父项属于pidSet，子项材料非pidSet的条件
        QFilter baseQtyFilter = new QFilter("billstatus", "=", "C")
                .and("billentry.kitpid", "in", pidSet)
                .and("billentry.mainbillentryid", "not in", pidSet);
        // The first query sums, for audited outbound bills, the base and unverified base
        // quantities of each child entry under each parent, leaving out rows whose mainbillentryid
        // is itself one of the pids.
        String selectProperties = "billentry.mainbillentryid, billentry.kitpid, billentry.baseqty, billentry.unverifybaseqty";
        DataSet baseQtyDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
                selectProperties, baseQtyFilter.toArray(), null);
        //按照子项物料分录id，父项分录id汇总
        DataSet baseQtySum = baseQtyDataSet.groupBy(new String[]{"billentry.mainbillentryid", "billentry.kitpid"})
                .sum("billentry.baseqty")
                .sum("billentry.unverifybaseqty")
                .finish();
        //父项分录的基本单位精度
        //过滤已审核，父项属于pidSet，子项材料属于pidSet的条件
        QFilter baseUnitFilter = new QFilter("billstatus", "=", "C")
                .and("billentry.kitpid", "in", pidSet)
                .and("billentry.mainbillentryid", "in", pidSet);
        //按父项分录和基本单位精度分组
        String optPt = "billentry.kitpid, billentry.baseunit.precision, billentry.baseunit.precisionAccount";
        // The second query takes rows whose mainbillentryid is one of the pids and keeps only
        // kitpid and base unit precision, which sets the scale of the parent quantities.
        DataSet baseUnitDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
                optPt, baseUnitFilter.toArray(), null).groupBy(new String[]{"billentry.kitpid",
                "billentry.baseunit.precision"}).finish();
        //以父项分录pid join
        DataSet joinDataSet = baseUnitDataSet.leftJoin(baseQtySum)
                .on("billentry.kitpid", "billentry.kitpid")
                .select(new String[]{"billentry.mainbillentryid", "billentry.kitpid", "billentry.baseqty",
                        "billentry.unverifybaseqty", "billentry.baseunit.precision"})
                .finish();
        //各父项尚未处理的子项分录Id
        Map<Long, Set<String>> mainBillEntryIdMap = new HashMap<>(16);
        // Because of the left join, a parent with no outbound child rows yields a row with a null
        // mainbillentryid, which is skipped and later set to zero.
        for (Row row : joinDataSet) {
            String srcMainBillEntryId = row.getString("billentry.mainbillentryid");
            if (srcMainBillEntryId == null) {
                continue;
            }
            Long srcEntryPid = row.getLong("billentry.kitpid");
            BigDecimal childBaseQty = row.getBigDecimal("billentry.baseqty");
            BigDecimal unVerifyBaseQty = row.getBigDecimal("billentry.unverifybaseqty");
            // Parents missing from kitResult or marked "FAIL" get no computed limit from this row.
            Map<String, Object> kitQtyPriceMap = kitResult.get(srcEntryPid);
            //结果为空 或者 套装计算结果为失败，不处理
            if (kitQtyPriceMap == null || "FAIL".equals(kitQtyPriceMap.get("status"))) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitQtyPriceMap.get("child");
            //该子项无出库的数据
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                continue;
            }
            // The child map is keyed by entry id as text, which is why mainbillentryid is read as
            // a String above.
            Map<String, Object> childQtyMap = childEntryQtyMap.get(srcMainBillEntryId);
            BigDecimal childKitQty = (BigDecimal) childQtyMap.get("kitQty");
            BigDecimal parentKitQty = (BigDecimal) childQtyMap.get("parentQty");
            //基本单位精度
            int precision = row.getInteger("billentry.baseunit.precision");
            //初始化父项map
            maxBaseQtyMap.putIfAbsent(srcEntryPid, new HashMap<>(4));
            Map<String, BigDecimal> entryMaxBaseQtyMap = maxBaseQtyMap.get(srcEntryPid);
            // For blue bills each child gives the number of parent kits it can cover, rounded
            // down, and the smallest over all children wins; for example, parentQty 1, child A
            // kitQty 2 with 10 shipped gives 5, child B kitQty 3 with 9 shipped gives 3, so
            // maxOutBaseQty is 3.
            if (bluePids.contains(srcEntryPid)) {
                //计算公式：子项汇总累计出库基本数量 * 父项套件数量 / 子项套件数量
                BigDecimal calParentBaseQty = childBaseQty.multiply(parentKitQty).divide(childKitQty, precision, RoundingMode.DOWN);
                BigDecimal maxOutBaseQty = entryMaxBaseQtyMap.get("maxOutBaseQty");
                //子项汇总累计未核销基本数量 * 父项套件数量 / 子项套件数量
                BigDecimal calUnVerifyBaseQty = unVerifyBaseQty.multiply(parentKitQty).divide(childKitQty, precision, RoundingMode.DOWN);
                BigDecimal maxUnVerifyBaseQty = entryMaxBaseQtyMap.get("maxUnVerifyBaseQty");
                if (maxOutBaseQty == null || calParentBaseQty.compareTo(maxOutBaseQty) < 0) {
                    entryMaxBaseQtyMap.put("maxOutBaseQty", calParentBaseQty);
                }
                if (maxUnVerifyBaseQty == null || calUnVerifyBaseQty.compareTo(maxUnVerifyBaseQty) < 0) {
                    entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", calUnVerifyBaseQty);
                }
            } else if (redPids.contains(srcEntryPid)) {
                BigDecimal calParentBaseQty = childBaseQty.multiply(parentKitQty).divide(childKitQty, precision, RoundingMode.UP);
                BigDecimal maxOutBaseQty = entryMaxBaseQtyMap.get("maxOutBaseQty");
                BigDecimal calUnVerifyBaseQty = unVerifyBaseQty.multiply(parentKitQty).divide(childKitQty, precision, RoundingMode.UP);
                BigDecimal maxUnVerifyBaseQty = entryMaxBaseQtyMap.get("maxUnVerifyBaseQty");
                if (maxOutBaseQty == null || calParentBaseQty.compareTo(maxOutBaseQty) > 0) {
                    entryMaxBaseQtyMap.put("maxOutBaseQty", calParentBaseQty);
                }
                if (maxUnVerifyBaseQty == null || calUnVerifyBaseQty.compareTo(maxUnVerifyBaseQty) > 0) {
                    entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", calUnVerifyBaseQty);
                }
            }
            // Each parent starts with the set of child ids from its child map, and every child
            // seen in the join is removed; an empty set means every child had outbound rows.
            Set<String> childEntryIds = childEntryQtyMap.keySet();
            mainBillEntryIdMap.putIfAbsent(srcEntryPid, childEntryIds);
            mainBillEntryIdMap.get(srcEntryPid).remove(srcMainBillEntryId);
        }
        //未出库的父项赋默认值
        for (Long pid : pidSet) {
            Set<String> childEntryIds = mainBillEntryIdMap.get(pid);
            if (childEntryIds != null && childEntryIds.isEmpty()) {
                //说明所有子项都出库了，且处理了
                continue;
            }
            maxBaseQtyMap.putIfAbsent(pid, new HashMap<>(2));
            Map<String, BigDecimal> entryMaxBaseQtyMap = maxBaseQtyMap.get(pid);
            entryMaxBaseQtyMap.put("maxOutBaseQty", BigDecimal.ZERO);
            entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", BigDecimal.ZERO);
        }
        return maxBaseQtyMap;
    }

    /**
     * 标题: 获取全检行信息
     * 描述:
     *
     * @param delForBidChildRows -
     * @param model              -
     * @return -
     */
    private static List<Integer> getInspectRows(List<Integer> delForBidChildRows, IDataModel model) {
        List<Integer> inspectRows = new ArrayList<>(16);
        //需要判断的套件行信息
        Map<Long, List<Integer>> kitChildMainEntryIdMap = new HashMap<>(16);
        //需要判断全检的源单Id
        Map<String, List<Long>> inspectSrcBillMap = new HashMap<>(16);
        // Rows are grouped by mainbillentryid so one inspected entry can exempt all rows that
        // point at it, and source bill ids are gathered per entity for the upstream lookup.
        for (Integer delForBidChildRow : delForBidChildRows) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", delForBidChildRow);
            long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
            kitChildMainEntryIdMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
            kitChildMainEntryIdMap.get(mainBillEntryId).add(delForBidChildRow);
            String srcBillEntity = entryRowEntity.getString("srcbillentity");
            long srcBillId = entryRowEntity.getLong("srcbillid");
            inspectSrcBillMap.putIfAbsent(srcBillEntity, new ArrayList<>(16));
            inspectSrcBillMap.get(srcBillEntity).add(srcBillId);
        }
        //获取需检较验的信息
        Map<String, List<Long>> reCheckInspectBillMap = reCheckInspectBill(inspectSrcBillMap);
        if (!reCheckInspectBillMap.isEmpty()) {
            Set<Long> mainEntryIdSet = kitChildMainEntryIdMap.keySet();
            for (Map.Entry<String, List<Long>> inspectSrcEntry : reCheckInspectBillMap.entrySet()) {
                String srcBillEntity = inspectSrcEntry.getKey();
                // Only delivery notice and return application sources carry the isinspect flag
                // checked here; other entity keys in the map are passed over.
                if (!SM_DELIVERNOTICE.equals(srcBillEntity) && !SM_RETURNAPPLY.equals(srcBillEntity)) {
                    continue;
                }
                List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();
                QFilter qFilter = new QFilter("id", "in", inspectSrcBillIds)
                        .and("billentry.mainbillentryid", "in", mainEntryIdSet)
                        .and("billentry.isinspect", "=", "1");
                DataSet inspectData = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), srcBillEntity,
                        "billentry.mainbillentryid", qFilter.toArray(), null);
                for (Row inspectDatum : inspectData) {
                    Long inspectMainEntryId = inspectDatum.getLong("billentry.mainbillentryid");
                    // One entry can match more than once, so a row may appear several times in the
                    // list; the caller's removeAll handles that without harm.
                    inspectRows.addAll(kitChildMainEntryIdMap.get(inspectMainEntryId));
                }
            }
        }
        return inspectRows;
    }

    /**
     * 标题: 筛选需要递归向上的数据
     * 描述: 源单不是发货通知单或退货申请单时，向上查找发货通知单、退货申请单并加入结果
     *
     * @param inspectSrcBillMap 源单数据
     * @return 筛选后的结果数据
     */
    public static Map<String, List<Long>> reCheckInspectBill(Map<String, List<Long>> inspectSrcBillMap) {
        //发货通知单关联关系表定义ID
        TableDefine deliNoticeTable = EntityMetadataCache.loadTableDefine(SM_DELIVERNOTICE, SM_DELIVERNOTICE);
        // The link table ids let a traced source row be recognised as a delivery notice or a
        // return application by comparing main table ids.
        Long deliNoticeTableId = deliNoticeTable.getTableId();
        //退货申请单关联关系表定义ID
        TableDefine returnApplyTable = EntityMetadataCache.loadTableDefine(SM_RETURNAPPLY, SM_RETURNAPPLY);
        Long returnApplyTableId = returnApplyTable.getTableId();
        //遍历副本，循环内会向原map加入新源单类型
        for (Map.Entry<String, List<Long>> inspectSrcEntry : new HashMap<>(inspectSrcBillMap).entrySet()) {
            String srcBillEntity = inspectSrcEntry.getKey();
            List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();
            // Sources that are already one of the two bill types need no tracing; every other type
            // is traced through its link records.
            if (SM_DELIVERNOTICE.equals(srcBillEntity) || SM_RETURNAPPLY.equals(srcBillEntity)) {
                continue;
            }
            Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper
                    .loadBillLinkUpNodes(srcBillEntity, inspectSrcBillIds.toArray(new Long[0]), false);
            for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodes.entrySet()) {
                // findAllSourceNodes is called on each link-up node, so matches are collected at
                // every upstream level it returns; rows of other bill types are ignored.
                List<BFRowLinkUpNode> allSourceNodes = linkUpNodeEntry.getValue().findAllSourceNodes();
                for (BFRowLinkUpNode sourceNode : allSourceNodes) {
                    BFRowId rowId = sourceNode.getRowId();
                    Long mainTableId = rowId.getMainTableId();
                    //源单单据类型
                    String entityKey = null;
                    if (deliNoticeTableId.equals(mainTableId)) {
                        entityKey = SM_DELIVERNOTICE;
                    } else if (returnApplyTableId.equals(mainTableId)) {
                        entityKey = SM_RETURNAPPLY;
                    }
                    if (entityKey != null) {
                        Long billId = rowId.getBillId();
                        inspectSrcBillMap.putIfAbsent(entityKey, new ArrayList<>(16));
                        // Bill ids are appended without removing duplicates, so the same id can be
                        // listed more than once.
                        inspectSrcBillMap.get(entityKey).add(billId);
                    }
                }
            }
        }
        // The argument map itself is changed and returned, so the caller's map gains the upstream
        // entries.
        return inspectSrcBillMap;
    }

    /**
     * 标题: 去除子项不出库的父项数据
     * 描述:
     *
     * @param kitResult 结果集
     */
    private static void filterKitResult(Map<Long, Map<String, Object>> kitResult) {
        //去除子项不出库的父项数据
        Map<Long, Map<String, Object>> newKitResult = new HashMap<>(kitResult);
        // The loop walks a copy because entries are removed from kitResult while iterating.
        for (Map.Entry<Long, Map<String, Object>> kitResultEntry : newKitResult.entrySet()) {
            Object status = kitResultEntry.getValue().get("status");
            if ("FAIL".equals(status)) {
                kitResult.remove(kitResultEntry.getKey());
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitResultEntry.getValue().get("child");
            // A parent with a null or empty child map is kept unchanged; only a parent whose
            // children all have storageOut false is removed.
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                continue;
            }
            Map<String, Map<String, Object>> newChildEntryQtyMap = new HashMap<>(childEntryQtyMap);
            for (Map.Entry<String, Map<String, Object>> childEntryQty : childEntryQtyMap.entrySet()) {
                String childEntryId = childEntryQty.getKey();
                Object storageOut = childEntryQty.getValue().get("storageOut");
                // Only an explicit Boolean false drops a child; a missing storageOut keeps it.
                if (Boolean.FALSE.equals(storageOut)) {
                    newChildEntryQtyMap.remove(childEntryId);
                }
            }
            if (newChildEntryQtyMap.isEmpty()) {
                kitResult.remove(kitResultEntry.getKey());
                continue;
            }
            // The filtered copy replaces the child map, so later steps see only children that go
            // out of stock.
            kitResult.get(kitResultEntry.getKey()).put("child", newChildEntryQtyMap);
        }

    }

    /**
     * Returns zero when any argument is null, the quantity is zero, no unit conversion exists or
     * its numerator is zero.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit, int roundingMode) {
        if (material != null && srcUnit != null && desUnit != null && srcQty != null && srcQty.compareTo(BigDecimal.ZERO) != 0) {
            // With the same source and target unit the quantity is returned as is, without
            // rounding to the target precision.
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                return srcQty;
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
                        (Long) srcUnit.getPkValue(),
                        (Long) desUnit.getPkValue());
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    //计算公式：数量*分子/分母，精度取目标单位精度
                    int precision = desUnit.getInt("precision");
                    // For example quantity 3 with numerator 12, denominator 1 and target precision
                    // 0 gives 36; the rounding mode is the int constant passed by the caller.
                    return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precision, roundingMode);
                }
            }
        }
        return BigDecimal.ZERO;
    }

}
