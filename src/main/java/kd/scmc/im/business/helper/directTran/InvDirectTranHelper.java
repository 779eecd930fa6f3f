/*
 * Turns an audited drop-ship purchase receipt (im_purinbill) into sales outbound bills
 * (im_saloutbill) and removes such bills again. createSaleOutBill checks the receipt, then
 * handleExpSalOutBill decides whether generation is needed and deletes old draft outbound bills.
 * getPurInSalOutEntryRelMap joins receipt lines to purchase order lines and then to sales order
 * lines, grouping receipt data by sales order entry id and filling basecache with referenced base
 * data. handleGenSalOutBill pushes those sales order lines through a fixed conversion rule and
 * rewrites each generated line from its receipt lines, splitting lines where needed, before
 * saving, submitting and auditing. basecache and the grouped map are built first and read later by
 * setSalOutEntryProp, so that order of calls must be kept.
 */
package kd.scmc.im.business.helper.directTran;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.InvschemeConsts;

import org.apache.commons.lang.ArrayUtils;

/**
 * <p>
 * 采购入库单，销售出库单直运处理类
 * </p>
 */
public class InvDirectTranHelper {

    // 日志
    protected static final Log logger = LogFactory.getLog(InvDirectTranHelper.class);

    // 直运直接操作的按钮
    protected static final String[] DIRECTTRANS_BUTTON = new String[] {"addrow", "splitrow", "qinvacc"};
    /**
     * 销售订单生成销售出库单 直运交货的转换规则ID
     */
    protected static final Long SOTOSALOUT_TRANSRULE_ID = 1132676586621900800L;

    /**
     * Option variable set to "true" on the delete, unaudit and unsubmit operations this class
     * issues against sales outbound bills.
     */
    private static final String BACKWRITEOFF_TAG = "backwriteoff_tag";

    /**
     * True only for a purchase receipt or sales outbound bill whose supplytrans flag is set; null
     * or any other bill type gives false, so callers can use it as a guard without checking the
     * type first.
     */
    public static boolean isSupplyTrans(DynamicObject bill) {
        if (Objects.isNull(bill)) {
            return false;
        }
        String billType = bill.getDynamicObjectType().getName();
        if (!"im_purinbill".equals(billType) && !"im_saloutbill".equals(billType)) {
            return false;
        }
        return bill.getBoolean("supplytrans");
    }

    /**
     * <p>
     * 直运单据分录中部分按钮不可点
     * </p>
     * 
     * @param view 采购入库单/销售出库单视图
     */
    public static void setEntryButtonEnable(IFormView view, boolean isSupplyTrans) {
        // When the flag is false nothing changes, so the buttons keep whatever enable state the
        // view already had.
        if (isSupplyTrans) {
            view.setEnable(Boolean.FALSE, DIRECTTRANS_BUTTON);
        }
    }

    /**
     * <p>
     * 采购入库单审核后 根据转换规则 生成销售出库单 直运交货
     * </p>
     * 
     * @param purInBill 采购入库单
     */
    public static HandleResult createSaleOutBill(DynamicObject purInBill) {
        // Guard chain: a null object, a wrong bill type, a non-drop-ship bill or a status other
        // than audited each return a failed result with a localized message, and nothing is
        // generated.
        if (Objects.isNull(purInBill)) {
            return new HandleResult(false,
                ResManager.loadKDString("实体对象为空", "InvDirectTranHelper_0", "scmc-im-business", new Object[] {}));
        }
        if (!"im_purinbill".equals(purInBill.getDynamicObjectType().getName())) {
            return new HandleResult(false, ResManager.loadKDString("实体对象单据类型不是采购入库单。",
                "InvDirectTranHelper_5", "scmc-im-business", new Object[] {}));
        }
        // 判断该单据是否是直运单
        if (!isSupplyTrans(purInBill)) {
            return new HandleResult(false, ResManager.loadKDString("单据不是直运类型。",
                "InvDirectTranHelper_1", "scmc-im-business", new Object[] {}));
        }
        // Status codes as used in this class: "A" draft, "B" submitted, "C" audited.
        if (!"C".equals(purInBill.getString("billstatus"))) {
            return new HandleResult(false, ResManager.loadKDString("单据状态不是已审核。",
                "InvDirectTranHelper_6", "scmc-im-business", new Object[] {}));
        }

        // 获取采购和销售对应关系
        Long purInBillId = (Long) purInBill.getPkValue();

        // 处理已存在的单据
        if (handleExpSalOutBill(purInBillId)) {
            // 单据数据准备
            Map<String, Map<Object, DynamicObject>> basecache = new HashMap<>(6);
            // Fills basecache as a side effect; it must run before handleGenSalOutBill, which
            // reads basecache in setSalOutEntryProp. The returned map is keyed by sales order
            // entry id, and each value holds the receipt lines received against that sales line.
            Map<Long, List<Map<String, Object>>> purInSalOutMap =
                getPurInSalOutEntryRelMap(purInBillId, basecache);

            // 根据销售出库单，采购入库单，处理生成销售出库单
            return handleGenSalOutBill(purInBillId, purInSalOutMap, basecache);
        } else {
            // Reached when submitted or audited outbound bills already exist, or when deleting the
            // old drafts did not succeed; both cases return success with no message.
            return new HandleResult(true);
        }
    }

    /**
     * <p>
     * 处理已存在的销售出库单据，删除暂存状态的销售出库单据
     * </p>
     * 
     * @param purInBillId 已存在的采购入库单Id
     * @return boolean 是否需要生成销售出库单
     */
    private static boolean handleExpSalOutBill(Long purInBillId) {
        // True means new outbound bills should be generated; false means leave things as they are.
        boolean flag = true;

        // 查询是否存在直运交货的销售出库单
        DynamicObjectCollection salOutBills = QueryServiceHelper.query("im_saloutbill",
            "id",
            new QFilter("invscheme", "=", InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT)
                .and("billentry.srcbillid", "=", purInBillId)
                .and("billstatus", "in",
                    new String[] {"B", "C"})
                .toArray());

        // A submitted or audited drop-ship outbound bill whose lines cite this receipt as source
        // already exists, so generation is skipped to avoid a second set.
        if (Objects.nonNull(salOutBills) && !salOutBills.isEmpty()) {
            flag = false;
        } else {
            // 存在暂存状态的销售出库单，删除它们
            salOutBills = QueryServiceHelper.query("im_saloutbill",
                "id",
                new QFilter("invscheme", "=", InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT)
                    .and("billentry.srcbillid", "=", purInBillId)
                    .and("billstatus", "in",
                        new String[] {"A"})
                    .toArray());

            // The filter is on an entry field, so a bill with several matching lines can come back
            // more than once; distinct leaves one id per bill.
            Object[] salOutBillIds = salOutBills.stream().map(item -> item.getLong("id")).distinct().toArray();
            if (ArrayUtils.isNotEmpty(salOutBillIds)) {
                // 删除不用的数据
                OperateOption option = OperateOption.create();
                // The delete runs with the back-writeoff tag set, the same option that
                // deleteSaleOutBill passes.
                option.setVariableValue(BACKWRITEOFF_TAG, "true");

                OperationResult opeResult = OperationServiceHelper.executeOperate("delete",
                    "im_saloutbill", salOutBillIds, option);
                // If the drafts cannot be deleted, generation is skipped rather than creating
                // bills next to them.
                if (!opeResult.isSuccess()) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * <p>
     * 一键生成销售出库单。
     * </p>
     * 
     * @param purInBillId 采购入库单Id
     * @param purInSalOutMap 采购销售关联关系映射表
     * @param basecache 基础数据缓存
     * @return HandleResult 销售出库单的处理结果信息对象
     */
    private static HandleResult handleGenSalOutBill(Long purInBillId, Map<Long, List<Map<String, Object>>> purInSalOutMap,
            Map<String, Map<Object, DynamicObject>> basecache) {
        // Starts as success; any failed save further down sets it to failure, and then every
        // pushed bill is deleted again.
        HandleResult result = new HandleResult(true);

        // 组织数据，触发转换
        PushArgs pushArgs = buildPushArgs(purInSalOutMap);
        // With autoSave set in buildPushArgs, the push both builds and saves the target bills; on
        // failure the conversion reports become the message and nothing is changed here.
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        if (!pushResult.isSuccess()) {
            result.setSuccess(false);
            result.setMsg(pushResult.getBillReports().toString());
            return result;
        }

        // 获取销售出库单id集合
        Long purInTableId = ConvertMetaServiceHelper.loadTableDefine("im_purinbill", "im_purinbill")
            .getTableId();
        // Ids of the bills the push saved. They drive the loading below, the cleanup deletes, and
        // the final submit and audit.
        Set<Object> salOutBillIds = pushResult.getTargetBillIds();
        DynamicObject[] salOutBills = BusinessDataServiceHelper.load(salOutBillIds.toArray(),
            EntityMetadataCache.getDataEntityType("im_saloutbill"));

        // Any exception in the loop deletes all pushed bills and is rethrown, so no partly
        // rewritten bills remain.
        try {
            for (DynamicObject salOutBill : salOutBills) {
                // Kept because the bill object is replaced by a fresh load when split lines are
                // added.
                Long salOutBillId = (Long) salOutBill.getPkValue();
                // 设置直运单
                salOutBill.set("supplytrans", Boolean.TRUE);
                
                // Split lines go into a separate list and are appended only after the loop, so
                // this collection is not changed while it is being iterated.
                DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
                List<DynamicObject> salOutBillSplitEntries = new ArrayList<>();

                // 表体分录赋值
                Object bizTime = null;
                Object bookDate = null;

                // 单位换算缓存
                Map<String, String> cacheMap = new HashMap<>(salOutBillEntries.size());

                // 多组库存拆行处理
                for (DynamicObject salOutBillEntry : salOutBillEntries) {
                    // The generated line's mainbillentryid is the sales order entry it was pushed
                    // from, which is the key into purInSalOutMap.
                    Long soEntryId = salOutBillEntry.getLong("mainbillentryid");
                    List<Map<String, Object>> purInSalOutEntryList = purInSalOutMap.get(soEntryId);
                    // Example: a sales line received in three receipt lines maps to a list of
                    // three; the first rewrites the pushed line and the other two become cloned
                    // lines, so the bill ends with three lines for that sales line.
                    for (int i = 0; i < purInSalOutEntryList.size(); i++) {
                        Map<String, Object> purInSalOutEntryMap = purInSalOutEntryList.get(i);

                        // 设置拆行分录信息
                        if (i == 0) {
                            setSalOutEntryProp(salOutBillEntry, purInSalOutEntryMap, basecache, cacheMap);
                            // biztime and bookdate are header fields of the one receipt queried,
                            // so every entry carries the same values and whichever is taken last
                            // is correct.
                            bizTime = purInSalOutEntryMap.get("biztime");
                            bookDate = purInSalOutEntryMap.get("bookdate");
                        } else {
                            // 拆行并设置分录信息
                            DynamicObject salOutBillSplitEntry = splitSalOutEntry(salOutBillEntry);
                            setSalOutEntryProp(salOutBillSplitEntry, purInSalOutEntryMap, basecache, cacheMap);

                            salOutBillSplitEntries.add(salOutBillSplitEntry);
                        }
                    }
                }

                // 赋值,业务时间，记账日期
                if (bizTime != null) {
                    salOutBill.set("biztime", bizTime);
                }
                if (bookDate != null) {
                    salOutBill.set("bookdate", bookDate);
                }

                // 添加分录
                if (!salOutBillSplitEntries.isEmpty()) {
                    salOutBillEntries.addAll(salOutBillSplitEntries);
                    SaveServiceHelper.save(new DynamicObject[] {salOutBill});
                    salOutBill = BusinessDataServiceHelper.loadSingle(salOutBillId, "im_saloutbill");
                }

                // 重计算
                ImBillBotpHelp.reCalFields(salOutBill, "im_saloutbill");

                // 保存时拷贝序列号(采购入库单已经关联好序列号库存了，直接进行拷贝)
                copySerialNumber(salOutBill);

                // 生成与上游单据的关联关系
                buildBillLink(purInBillId, salOutBill, purInTableId);

                // 进行单据保存
                OperationResult opeResult = OperationServiceHelper.executeOperate("save",
                    "im_saloutbill",
                    new DynamicObject[] {salOutBill},
                    OperateOption.create());
                // A failed save does not stop the loop; later bills are still processed, the
                // message keeps only the last failure, and all bills are deleted below.
                if (!opeResult.isSuccess()) {
                    result.setSuccess(false);
                    result.setMsg(opeResult.getMessage());
                }
            }
        } catch (Exception e) {
            // 删除多余的数据
            OperationServiceHelper.executeOperate("delete",
                "im_saloutbill",
                salOutBillIds.stream().toArray(),
                OperateOption.create());
            throw e;
        }

        // When any bill failed to save, every bill from this push is deleted, so the receipt ends
        // with either a full set or none.
        if (!result.isSuccess()) {
            // 删除多余的数据
            OperationServiceHelper.executeOperate("delete",
                "im_saloutbill",
                salOutBillIds.stream().toArray(),
                OperateOption.create());
            return result;
        }

        // 处理销售出库单
        try {
            // 提交
            OperateOption optionSubmit = OperateOption.create();
            // Submit and audit both run with the WF option variable set to "false".
            optionSubmit.setVariableValue("WF", "false");
            OperationServiceHelper.executeOperate("submit",
                "im_saloutbill",
                salOutBillIds.stream().toArray(),
                optionSubmit);

            // 审核
            OperateOption optionAudit = OperateOption.create();
            optionAudit.setVariableValue("WF", "false");
            OperationServiceHelper.executeOperate("audit",
                "im_saloutbill",
                salOutBillIds.stream().toArray(),
                optionAudit);
        } catch (Exception e) {
            // Errors here are only logged: the result stays successful and the bills stay saved in
            // whatever status they reached.
            logger.error(e);
        }

        return result;
    }

    /**
     * <p>
     * 根据采购销售关联关系映射表，构建下推到销售出库单的参数
     * </p>
     * 
     * @param purInSalOutMap 采购销售关联关系映射表
     * @return PushArgs 下推请求参数对象
     */
    private static PushArgs buildPushArgs(Map<Long, List<Map<String, Object>>> purInSalOutMap) {
        // 分录映射关系
        List<ListSelectedRow> selectedRows = new ArrayList<>(purInSalOutMap.size());

        // One selected row per sales order entry, so a sales line is pushed once even if several
        // receipt lines map to it; the extra lines come from splitting.
        for (Map.Entry<Long, List<Map<String, Object>>> purInSalOutEntry : purInSalOutMap.entrySet()) {
            // 分录Id
            Long soEntryId = purInSalOutEntry.getKey();
            // 单据Id
            Long soBillId = (Long) purInSalOutEntry.getValue().get(0).get("mainbillid");

            // The sales order id is read from the first grouped receipt row; every row in a group
            // shares the same sales entry and so the same sales order.
            ListSelectedRow selectedRow = new ListSelectedRow(soBillId);
            selectedRow.setEntryEntityKey("billentry");
            selectedRow.setEntryPrimaryKeyValue(soEntryId);
            selectedRows.add(selectedRow);
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sm_salorder");
        pushArgs.setTargetEntityNumber("im_saloutbill");
        // The push skips the permission check and uses the fixed direct-delivery rule
        // SOTOSALOUT_TRANSRULE_ID, with a conversion report built so failures can be returned.
        pushArgs.setHasRight(true);
        pushArgs.setAppId("im");
        pushArgs.setRuleId(String.valueOf(SOTOSALOUT_TRANSRULE_ID));
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.setAutoSave(true);

        return pushArgs;
    }

    /**
     * <p>
     * 销售出库单分录赋值
     * </p>
     * 
     * @param salOutBillEntry 发货分录
     * @param purInSalOutEntryMap 采购销售分录关联关系Map
     * @param basecache 基础数据缓存
     * @param cacheMap 单位换算数据缓存
     */
    private static void setSalOutEntryProp(DynamicObject salOutBillEntry, Map<String, Object> purInSalOutEntryMap,
            Map<String, Map<Object, DynamicObject>> basecache, Map<String, String> cacheMap) {
        // Repoints the line's source fields from the sales order to the receipt line, and sets seq
        // to the receipt line's seq so lines follow the receipt order.
        salOutBillEntry.set("srcbillentity", "im_purinbill");
        salOutBillEntry.set("srcbillentryid", purInSalOutEntryMap.get("srcbillentryid"));
        salOutBillEntry.set("srcbillid", purInSalOutEntryMap.get("srcbillid"));
        salOutBillEntry.set("srcbillnumber", purInSalOutEntryMap.get("srcbillnumber"));
        salOutBillEntry.set("seq", purInSalOutEntryMap.get("srcbillentryseq"));
        salOutBillEntry.set("srcbillentryseq", purInSalOutEntryMap.get("srcbillentryseq"));
        // Base data fields are resolved through basecache by the raw id from the receipt row; an
        // id with no loaded object yields null, which clears the field.
        salOutBillEntry.set("unit2nd",
            basecache.get("bd_measureunits").get(purInSalOutEntryMap.get("unit2nd")));
        salOutBillEntry.set("warehouse",
            basecache.get("bd_warehouse").get(purInSalOutEntryMap.get("warehouse")));
        salOutBillEntry.set("location",
            basecache.get("bd_location").get(purInSalOutEntryMap.get("location")));
        salOutBillEntry.set("lot",
            basecache.get("bd_lot").get(purInSalOutEntryMap.get("lot")));
        salOutBillEntry.set("lotnumber", purInSalOutEntryMap.get("lotnumber"));
        salOutBillEntry.set("project",
            basecache.get("bd_project").get(purInSalOutEntryMap.get("project")));
        salOutBillEntry.set("configuredcode",
            basecache.get("bd_configuredcode").get(purInSalOutEntryMap.get("configuredcode")));
        salOutBillEntry.set("tracknumber",
            basecache.get("bd_tracknumber").get(purInSalOutEntryMap.get("tracknumber")));
        salOutBillEntry.set("auxpty", purInSalOutEntryMap.get("auxpty"));
        salOutBillEntry.set("producedate", purInSalOutEntryMap.get("producedate"));
        salOutBillEntry.set("expirydate", purInSalOutEntryMap.get("expirydate"));
        // The receipt line's owner becomes the outbound owner.
        salOutBillEntry.set("outowner", purInSalOutEntryMap.get("owner"));
        salOutBillEntry.set("linetype",
            basecache.get("bd_linetype").get(purInSalOutEntryMap.get("linetype")));

        // 表体计算
        // 基本数量
        BigDecimal baseQty = (BigDecimal) purInSalOutEntryMap.get("baseqty");
        // 数量 = 基本数量 * 单位换算率
        Object material = salOutBillEntry.get("materialmasterid");
        // The material field may hold a loaded object or a bare id, so both forms are reduced to a
        // Long.
        Long materialmasterid = 0L;
        if (material instanceof DynamicObject) {
            materialmasterid = (Long) ((DynamicObject) material).getPkValue();
        } else {
            materialmasterid = (Long) material;
        }
        DynamicObject baseUnit = salOutBillEntry.getDynamicObject("baseunit");
        DynamicObject unit = salOutBillEntry.getDynamicObject("unit");
        // Rate from the line's base unit to its selling unit for this material, using the per-bill
        // cacheMap.
        BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(
            materialmasterid,
            (Long) baseUnit.getPkValue(),
            (Long) unit.getPkValue(), cacheMap);
        // Example: baseQty 24 with a rate of 0.5 gives 12, then rounded to the unit's precision.
        BigDecimal qty = PrecisionAccountHelper.dealWithprecision(unit, baseQty.multiply(unitRate));

        // 设置数量相关值
        salOutBillEntry.set("baseqty", baseQty);
        salOutBillEntry.set("qty", qty);

        // 剩余退货基本数量 = 基本数量 剩余退货数量 = 数量
        salOutBillEntry.set("remainreturnbaseqty", baseQty);
        salOutBillEntry.set("remainreturnqty", qty);

        // 剩余入价基本数量 = 基本数量 剩余入价数量 = 数量
        salOutBillEntry.set("remainjoinpricebaseqty", baseQty);
        salOutBillEntry.set("remainjoinpriceqty", qty);

        // 未核销基本数量 = 基本数量 未核销数量 = 数量
        salOutBillEntry.set("unverifybaseqty", baseQty);
        salOutBillEntry.set("unverifyqty", qty);

        // 辅单位数量 直接复制
        salOutBillEntry.set("qtyunit2nd", purInSalOutEntryMap.get("qtyunit2nd"));

        // 物料成本 = 数量 * 单位材料成本
        BigDecimal baseMCost = salOutBillEntry.getBigDecimal("unitmaterialcost");
        // A missing unit material cost counts as zero. Example: unit cost 3.5 and qty 12 give a
        // material cost of 42.
        baseMCost = baseMCost == null ? new BigDecimal(BigInteger.ZERO) : baseMCost;
        salOutBillEntry.set("materialcost", baseMCost.multiply(qty));
    }

    /**
     * <p>
     * 销售出库单分录拆行
     * </p>
     * 
     * @param salOutBillEntry 销售出库单分录实体
     */
    private static DynamicObject splitSalOutEntry(DynamicObject salOutBillEntry) {
        // 拷贝
        DynamicObject salOutBillSplitEntry = (DynamicObject) OrmUtils.clone(salOutBillEntry, false, true);

        return salOutBillSplitEntry;
    }

    /**
     * <p>
     * 拷贝序列号，因为采购入库单已经和序列号关联过了，直接根据关系表关联即可
     * </p>
     * 
     * @param salOutBill
     */
    private static void copySerialNumber(DynamicObject salOutBill) {
        // Needs the saved bill: it passes the bill's and each line's primary key when linking
        // serial numbers.
        DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");

        for (DynamicObject salOutBillEntry : salOutBillEntries) {
            // Only lines whose material has serial control are linked; others are skipped.
            DynamicObject material = salOutBillEntry.getDynamicObject("material");
            // 序列号管控
            if (SerialNumberHelper.isEnableSerial(material)) {
                // 获取采购入库单的id和分录
                Long purInBillId = salOutBillEntry.getLong("srcbillid");
                // After setSalOutEntryProp, srcbillid and srcbillentryid point to the receipt
                // line, which is what the serial relation is keyed on.
                Long purInEntryId = salOutBillEntry.getLong("srcbillentryid");

                // 构造过滤条件
                QFilter filter = new QFilter("billtype", "=", "im_purinbill")
                    .and("entrykey", "=", "billentry")
                    .and("billid", "=", purInBillId)
                    .and("entryid", "=", purInEntryId);
                // 查询关联关系表，每个单据行项目都对应一个关联关系实体
                DynamicObject purInSNRelation = BusinessDataServiceHelper.loadSingleFromCache(
                    "sbs_billsnrelation", filter.toArray());

                // A serial-controlled line with no stored relation for its receipt line is left
                // without serial numbers.
                if (purInSNRelation == null) {
                    continue;
                }

                DynamicObjectCollection purInSNRelationEntries =
                    purInSNRelation.getDynamicObjectCollection("entryentity");
                // 将除了库存组织，单据类型，单据编号以外的其他字段，都存入集合，准备进行关联
                List<Map<String, Object>> purInSNs = new ArrayList<>(purInSNRelationEntries.size());
                // Copies each serial relation row's serial number, sequence, inventory
                // organization, IMEI and MEID into plain maps, the form the batch input call
                // takes.
                for (DynamicObject purInSNRelationEntry : purInSNRelationEntries) {
                    Map<String, Object> purInSN = new HashMap<>(5);
                    purInSN.put("snnumber", purInSNRelationEntry.get("snnumber"));
                    purInSN.put("seq", purInSNRelationEntry.get("seq"));
                    purInSN.put("invorg", purInSNRelationEntry.get("invorg"));
                    purInSN.put("imei", purInSNRelationEntry.get("imei"));
                    purInSN.put("meid", purInSNRelationEntry.get("meid"));
                    purInSNs.add(purInSN);
                }
                SerialNumberHelper.quickBatchInputSerialNumber("im_saloutbill",
                    salOutBill.getPkValue(),
                    "billentry",
                    salOutBillEntry.getPkValue(),
                    "im_purinbill",
                    purInBillId,
                    "billentry",
                    purInEntryId,
                    material.get("id"),
                    purInSNs);
            }
        }
    }

    /**
     * <p>
     * 生成与源单的关联关系
     * </p>
     * 
     * @param sourceBillid 源单据Id
     * @param targetBill 目标单据对象
     * @param purInTableId 采购入库单表Id
     */
    private static void buildBillLink(Long sourceBillid, DynamicObject targetBill, Long purInTableId) {
        // Any missing argument adds no link row.
        if (sourceBillid == null || targetBill == null || purInTableId == null) {
            return;
        }

        // Adds one header link row; the source bill id goes into both sbillid and sid.
        DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBill.get("billhead_lk");
        DynamicObject linkRow = linkRows.addNew();
        linkRow.set("billhead_lk_stableid", purInTableId);
        linkRow.set("billhead_lk_sbillid", sourceBillid);
        linkRow.set("billhead_lk_sid", sourceBillid);
    }

    /**
     * <p>
     * 获取采购销售关联关系映射表
     * </p>
     * 
     * @param purInBillId 采购入库单Id
     * @param basecache 基础数据缓存
     * @return Map<Long, List<Map<String, Object>>>
     */
    private static Map<Long, List<Map<String, Object>>> getPurInSalOutEntryRelMap(Long purInBillId,
            Map<String, Map<Object, DynamicObject>> basecache) {
        Map<Long, List<Map<String, Object>>> purInSalOutMap = new HashMap<>();

        // 获取采购入库单
        String purInBillSelects = "id,billno,biztime,bookdate,billentry.id as entryid,"
            + "billentry.seq as seq,billentry.baseunit as baseunit,billentry.baseqty as baseqty,"
            + "billentry.unit as unit,billentry.qty as qty,billentry.unit2nd as unit2nd,"
            + "billentry.qtyunit2nd as qtyunit2nd,billentry.warehouse as warehouse,"
            + "billentry.location as location,billentry.lot as lot,"
            + "billentry.lotnumber as lotnumber,billentry.project as project,billentry.auxpty as auxpty,billentry.producedate as producedate,"
            + "billentry.expirydate as expirydate,billentry.owner as owner,billentry.linetype as linetype,"
            + "billentry.mainbillentryid as mainbillentryid,billentry.mainbillid as mainbillid,"
            + "billentry.configuredcode as configuredcode,billentry.tracknumber as tracknumber";
        // One row per receipt entry, with header fields repeated on each row.
        DataSet purInBillSet = QueryServiceHelper.queryDataSet(InvDirectTranHelper.class.getName(),
            "im_purinbill",
            purInBillSelects,
            new QFilter("id", "=", purInBillId).toArray(),
            "");

        // 获取采购订单
        Set<Long> poBillIds = new HashSet<>(8);
        // Reading a DataSet consumes it, so the ids are read from a copy and the original stays
        // usable for the join below.
        purInBillSet.copy().forEach(row1 -> {
            Long poBillId = row1.getLong("mainbillid");
            poBillIds.add(poBillId);
        });
        // Reads each purchase order line's sales entry id and sales order id so receipt lines can
        // be traced to sales lines.
        DataSet poBillSet = QueryServiceHelper.queryDataSet(InvDirectTranHelper.class.getName(),
            "pm_purorderbill",
            "billentry.salbillentryid as salbillentryid,billentry.salbillid as salbillid,"
                + "billentry.id as poentryid",
            new QFilter("id", "in", poBillIds).toArray(),
            "");
        // Left join on receipt line to purchase order line: receipt lines with no matching
        // purchase line stay, with empty sales fields.
        purInBillSet = purInBillSet
            .leftJoin(poBillSet)
            .on("mainbillentryid", "poentryid")
            .select(purInBillSet.getRowMeta().getFieldNames(), poBillSet.getRowMeta().getFieldNames())
            .finish();

        // 获取销售订单
        Set<Long> soBillIds = new HashSet<>(8);
        // Reads the sales order ids from a copy again, keeping the joined set usable for the
        // second join.
        purInBillSet.copy().forEach(row1 -> {
            Long soBillId = row1.getLong("salbillid");
            soBillIds.add(soBillId);
        });
        DataSet soBillSet = QueryServiceHelper.queryDataSet(InvDirectTranHelper.class.getName(),
            "sm_salorder",
            "id as sobillid,billentry.id as soentryid",
            new QFilter("id", "in", soBillIds).toArray(),
            "");
        // A second left join; soentryid is empty for any receipt line whose sales entry was not
        // found, which is checked in the loop.
        purInBillSet = purInBillSet
            .leftJoin(soBillSet)
            .on("salbillentryid", "soentryid")
            .select(purInBillSet.getRowMeta().getFieldNames(), soBillSet.getRowMeta().getFieldNames())
            .finish();

        // 是否存在未关联销售订单行的分录
        boolean notSoEntryFlag = false;

        // 准备基础数据
        Set<Long> unitids = new HashSet<>();
        Set<Long> warehouseids = new HashSet<>();
        Set<Long> locationids = new HashSet<>();
        Set<Long> lotids = new HashSet<>();
        Set<Long> projectids = new HashSet<>();
        Set<Long> configuredcodeids = new HashSet<>();
        Set<Long> tracknumberids = new HashSet<>();
        Set<Long> linetypeids = new HashSet<>();

        // Builds one attribute map per receipt line, collects referenced base data ids, and groups
        // the maps by sales order entry id.
        for (Row row : purInBillSet) {
            // 分录id
            Long soEntryId = row.getLong("soentryid");

            // A receipt line with no sales order line is only flagged here; the row is still
            // grouped, and the whole call fails after the loop.
            if (Objects.isNull(soEntryId) || soEntryId == 0) {
                notSoEntryFlag = true;
            }

            Map<String, Object> purInAttrMap = new HashMap<>(32);
            purInAttrMap.put("biztime", row.get("biztime"));
            purInAttrMap.put("srcbillentryid", row.get("entryid"));
            purInAttrMap.put("srcbillid", row.get("id"));
            purInAttrMap.put("srcbillnumber", row.get("billno"));
            purInAttrMap.put("srcbillentryseq", row.get("seq"));

            // mainbillid here holds the sales order id, which buildPushArgs uses as the pushed
            // bill id.
            purInAttrMap.put("mainbillid", row.get("sobillid"));
            purInAttrMap.put("baseunit", row.get("baseunit"));
            purInAttrMap.put("baseqty", row.getBigDecimal("baseqty"));
            purInAttrMap.put("unit", row.get("unit"));
            purInAttrMap.put("qty", row.getBigDecimal("qty"));
            purInAttrMap.put("unit2nd", row.get("unit2nd"));
            purInAttrMap.put("qtyunit2nd", row.get("qtyunit2nd"));
            purInAttrMap.put("warehouse", row.get("warehouse"));
            purInAttrMap.put("location", row.get("location"));
            purInAttrMap.put("lot", row.get("lot"));
            purInAttrMap.put("lotnumber", row.get("lotnumber"));
            purInAttrMap.put("project", row.get("project"));
            purInAttrMap.put("configuredcode", row.get("configuredcode"));
            purInAttrMap.put("tracknumber", row.get("tracknumber"));

            purInAttrMap.put("auxpty", row.get("auxpty"));
            purInAttrMap.put("producedate", row.get("producedate"));
            purInAttrMap.put("expirydate", row.get("expirydate"));
            purInAttrMap.put("owner", row.get("owner"));
            purInAttrMap.put("linetype", row.get("linetype"));
            purInAttrMap.put("bookdate", row.get("bookdate"));

            unitids.add(row.getLong("unit"));
            unitids.add(row.getLong("unit2nd"));
            warehouseids.add(row.getLong("warehouse"));
            locationids.add(row.getLong("location"));
            lotids.add(row.getLong("lot"));
            projectids.add(row.getLong("project"));
            configuredcodeids.add(row.getLong("configuredcode"));
            tracknumberids.add(row.getLong("tracknumber"));
            linetypeids.add(row.getLong("linetype"));

            List<Map<String, Object>> purInAttrList =
                purInSalOutMap.getOrDefault(soEntryId, new ArrayList<>());
            purInAttrList.add(purInAttrMap);

            if (!purInSalOutMap.containsKey(soEntryId)) {
                purInSalOutMap.put(soEntryId, purInAttrList);
            }
        }

        // Fails the whole receipt before any base data is loaded or any bill is generated.
        if (notSoEntryFlag) {
            throw new KDBizException(
                ResManager.loadKDString("未找到关联的直运销售订单行，请检查数据。", "InvDirectTranHelper_7",
                    "scmc-im-business", new Object[] {}));
        }

        // Each base data type is loaded once in bulk and stored in basecache under its entity
        // name, the keys setSalOutEntryProp reads.
        Map<Object, DynamicObject> unitmap =
            BusinessDataServiceHelper.loadFromCache(unitids.toArray(),
                "bd_measureunits");
        basecache.put("bd_measureunits", unitmap);

        Map<Object, DynamicObject> warehousemap =
            BusinessDataServiceHelper.loadFromCache(warehouseids.toArray(),
                "bd_warehouse");
        basecache.put("bd_warehouse", warehousemap);

        Map<Object, DynamicObject> locationmap =
            BusinessDataServiceHelper.loadFromCache(locationids.toArray(),
                "bd_location");
        basecache.put("bd_location", locationmap);

        Map<Object, DynamicObject> lotmap =
            BusinessDataServiceHelper.loadFromCache(lotids.toArray(),
                "bd_lot");
        basecache.put("bd_lot", lotmap);

        Map<Object, DynamicObject> projectmap =
            BusinessDataServiceHelper.loadFromCache(projectids.toArray(),
                "bd_project");
        basecache.put("bd_project", projectmap);

        Map<Object, DynamicObject> configuredcodemap =
            BusinessDataServiceHelper.loadFromCache(configuredcodeids.toArray(),
                "bd_configuredcode");
        basecache.put("bd_configuredcode", configuredcodemap);

        Map<Object, DynamicObject> tracknumbermap =
            BusinessDataServiceHelper.loadFromCache(tracknumberids.toArray(),
                "bd_tracknumber");
        basecache.put("bd_tracknumber", tracknumbermap);

        Map<Object, DynamicObject> linetypemap =
            BusinessDataServiceHelper.loadFromCache(linetypeids.toArray(),
                "bd_linetype");
        basecache.put("bd_linetype", linetypemap);

        return purInSalOutMap;
    }

    /**
     * <p>
     * 根据采购入库单生成销售出库单
     * </p>
     * 
     * @param purInBillIds 采购入库单id
     * @return HandleResult
     */
    public static HandleResult createSaleOutBillBatch(List<Long> purInBillIds) {
        // A null or empty id list returns success with nothing done.
        HandleResult result = new HandleResult(true);
        if (Objects.isNull(purInBillIds)) {
            return result;
        }
        if (purInBillIds.isEmpty()) {
            return result;
        }
        // 参数查询
        DynamicObject[] purInBills = BusinessDataServiceHelper.load("im_purinbill",
            "id,billno,billstatus,supplytrans",
            new QFilter("supplytrans", "=", "1")
                .and("id", "in", purInBillIds)
                .and("billstatus", "=", "C")
                .toArray());

        if (Objects.isNull(purInBills)) {
            return result;
        }

        // 错误信息
        StringBuilder errMsg = new StringBuilder();
        // 遍历调用，直运交货
        for (DynamicObject purInBill : purInBills) {
            // Each receipt is handled on its own, and a failure does not stop the rest;
            // createSaleOutBill repeats its checks on the partly loaded object using only the
            // fields loaded here.
            HandleResult curResult = createSaleOutBill(purInBill);
            if (!curResult.isSuccess()) {
                // A comma is added before each failure message except the first. Example: failures
                // "X" and "Y" give "X,Y".
                if (!result.isSuccess()) {
                    errMsg.append(',');
                }
                result.setSuccess(false);
                errMsg.append(curResult.getMsg());
            }
        }

        if (!result.isSuccess()) {
            result.setMsg(errMsg.toString());
        }

        return result;
    }

    /**
     * 删除一个直运交货的销售出库单
     * 
     * @param salOutBill 销售出库单
     * @return HandleResult
     */
    public static HandleResult deleteSaleOutBill(DynamicObject salOutBill) {
        // Same guard chain as createSaleOutBill, but for sales outbound bills; status is not
        // checked here because the switch below handles it.
        if (Objects.isNull(salOutBill)) {
            return new HandleResult(false,
                ResManager.loadKDString("实体对象为空", "InvDirectTranHelper_0", "scmc-im-business", new Object[] {}));
        }

        if (!"im_saloutbill".equals(salOutBill.getDynamicObjectType().getName())) {
            return new HandleResult(false, ResManager.loadKDString("实体对象单据类型不是销售出库单。",
                "InvDirectTranHelper_4", "scmc-im-business", new Object[] {}));
        }

        // 判断该单据是否是直运单
        if (!isSupplyTrans(salOutBill)) {
            return new HandleResult(false, ResManager.loadKDString("单据不是直运类型。",
                "InvDirectTranHelper_1", "scmc-im-business", new Object[] {}));
        }

        // 反审核或撤销单据
        String salOutBillStatus = (String) salOutBill.get("billstatus");
        OperateOption option = OperateOption.create();
        option.setVariableValue(BACKWRITEOFF_TAG, "true");
        OperationResult opeResult = null;
        Long[] salOutBillId = new Long[] {(Long) salOutBill.getPkValue()};
        // An audited bill is unaudited and a submitted bill is unsubmitted before deletion; any
        // other status goes straight to delete.
        switch (salOutBillStatus) {
            // 已审核，反审核
            case "C":
                opeResult = OperationServiceHelper.executeOperate("unaudit",
                    "im_saloutbill",
                    salOutBillId,
                    option);
                break;
            // 已提交，撤销
            case "B":
                opeResult = OperationServiceHelper.executeOperate("unsubmit",
                    "im_saloutbill",
                    salOutBillId,
                    option);
                break;
            default:
                break;
        }

        // opeResult is null when no reversal was needed, so only a reversal that ran and failed
        // stops the delete.
        if (opeResult != null && !opeResult.isSuccess()) {
            return new HandleResult(false,
                ResManager.loadKDString("反审核/撤销单据失败。", "InvDirectTranHelper_2", "scmc-im-business",
                    new Object[] {}));
        }

        // 删除单据
        opeResult = OperationServiceHelper.executeOperate("delete",
            "im_saloutbill",
            salOutBillId,
            option);
        if (!opeResult.isSuccess()) {
            return new HandleResult(false,
                ResManager.loadKDString("删除单据失败", "InvDirectTranHelper_3", "scmc-im-business",
                    new Object[] {}));
        }
        return new HandleResult(true);
    }

    /**
     * 获取操作结果的错误信息
     */
    private static String getOpeResultErrmsg(String operate, OperationResult opeResult) {
        // Builds text such as "save:msg;err1;err2;" for a failed result, or "save:success"
        // otherwise.
        StringBuilder sb = new StringBuilder(operate).append(':');

        if (!opeResult.isSuccess()) {
            sb.append(opeResult.getMessage());
            sb.append(';');

            // Appends the messages from both the error list and the error-or-validation list, each
            // followed by a semicolon.
            opeResult.getAllErrorInfo().forEach(info -> {
                sb.append(info.getMessage());
                sb.append(';');
            });
            opeResult.getAllErrorOrValidateInfo().forEach(info -> {
                sb.append(info.getMessage());
                sb.append(';');
            });
        }else {
            sb.append("success");
        }
        
        return sb.toString();
    }
}
