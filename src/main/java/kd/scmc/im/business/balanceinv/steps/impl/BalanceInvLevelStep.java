/*
 * Runs the safe-stock (inventory level) balancing step. When the scheme qualifies, it loads
 * safe-stock demand rows and groups them by a computed dimension key. It matches them first
 * against real-time balance supply and then against pre-occupied replenishment supply, after
 * taking out reservation records flagged as predicted. Whatever stays unmatched becomes advice
 * bills, saved in a new transaction. Per-run state is shared through instance maps:
 * entryIdUnMatchMap collects the gaps, demandOrderCache and demandOriginQtyCache carry order and
 * original quantity from matching into pure-demand rows, and the organization caches avoid
 * repeated lookups. execute() then builds advice for the context's own unmatched map and outputs
 * every advice ID gathered in the context.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * Nothing in the code clears the caches, the gap map or stepResult, so state built by one
 * execute() call is still present if the same instance runs again.
 */
public class BalanceInvLevelStep implements IBalanceInventoryStep {

    private static final Log logger = LogFactory.getLog(BalanceInvLevelStep.class);

    /**
     * Collects the detail message, the result flag and the processed count written by
     * doInvLevelBalanceByScheme and genUnMatchedBalanceAdvise; execute() returns this same object.
     */
    private StepResult stepResult = new StepResult();

    /**
     * Passed as the algorithm key to the reserve-record, supply and material-group-detail queries;
     * the safe-stock demand query uses the class name instead.
     */
    private static String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvInvLevelCalStep";

    /** 单位精度Map */
    private Map<Long, Integer> unitPrecisionCache = new HashMap<>();
    /** 需求单据ID <-> 缺口信息列表 */
    Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();

    /**
     * Handed to BalanceInvExecuteHelper.getDemandInvOrg in handleAdvice and to the helper's advice
     * generation in execute(), which read and fill it.
     */
    private Map<Long, Long> demandOrgCache = new HashMap<>();
    /**
     * Maps a balance organization ID to the purchase organization found by getPurOrgByRelation;
     * when none is found it stores 0L rather than leaving the key absent.
     */
    private Map<Long, Long> purRelationOrgCache = new HashMap<>();
    /**
     * Passed to BalanceInvExecuteHelper.handlePurAdvice for each advice entry and to the helper's
     * advice generation in execute(), so both share one set of lookups.
     */
    private Map<Long, Long> purOrg2AccountOrgCache = new HashMap<>();
    /**
     * Shared in the same way as purOrg2AccountOrgCache, between handlePurAdvice and the helper's
     * advice generation in execute().
     */
    private Map<Long, Long> purOrg2InvOrgCache = new HashMap<>();
    /** 便于保留需求顺序 需求行ID <-> 需求顺序 */
    private Map<Long, Integer> demandOrderCache = new HashMap<>();
    /** 记录初始需求数量 需求行ID <-> 初始需求数量 */
    private Map<Long, BigDecimal> demandOriginQtyCache = new HashMap<>();

    /**
     * This step's own advice IDs are added to the context inside doInvLevelBalanceByScheme. The
     * next call then builds advice from the context's entryIdUnMatchMap, which is a different map
     * from this class's field of the same name.
     */
    @Override
    public StepResult execute() {
        BalanceInvContext ctx = BalanceInvContext.get();

        // Passed on as the entity number used when grouping this step's gaps by advice type.
        String entityNum = "invp_safestock_record";
        BalanceInventoryScheme scheme = ctx.getScheme();
        Set<Long> materialIdSet = ctx.getMaterialIdSet();
        doInvLevelBalanceByScheme(entityNum, scheme, materialIdSet);
        // 匹配步骤未满足的需求生成利库建议，与匹配生成的建议一并自动输出
        ctx.getAdviseIdSet().addAll(BalanceInvExecuteHelper.genUnMatchedBalanceAdvise(scheme,
            BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType(ctx.getEntityNum(), ctx.getEntryIdUnMatchMap()),
            demandOrgCache, purOrg2AccountOrgCache, purOrg2InvOrgCache, stepResult, ctx.getEntryIdUnMatchMap()));
        // Runs only after both this step's advice IDs and the helper's are in the context set, so
        // one output call covers all of them.
        BalanceInvExecuteHelper.autoOutPut(ctx.getAdviseIdSet(), scheme, stepResult);
        return stepResult;
    }

    /**
     * 处理建议行信息
     * 
     * @param balanceScheme
     *            方案对象
     * @param unMatchInfos
     *            缺口物料信息
     * @param balanceAdvise
     *            建议单对象
     * @param systemDate
     *            当前系统日期
     * @param matIds
     *            物料ID的集合
     */
    private void handleAdvice(BalanceInventoryScheme balanceScheme, List<UnMatchInfo> unMatchInfos,
        DynamicObject balanceAdvise, Date systemDate, Set<Long> matIds) {

        // Fills one advice header from the context, the scheme and the first gap, then adds one
        // entry per gap in the list.
        ORM orm = ORM.create();
        // Built once per bill and assigned to every entry's applybilltype, so all entries point to
        // the safe-stock entity.
        DynamicObject safeStockEntityObj = orm.newDynamicObject("bos_entityobject", "invp_safestock_record");
        // The header organization comes from the context's balance organization, not from the
        // demand organizations of the gaps.
        balanceAdvise.set("org",
            orm.newDynamicObject("bos_org", BalanceInvContext.get().getBalanceOrgId()));
        balanceAdvise.set("balanceinvscheme",
            orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
        balanceAdvise.set("calculatenum", BalanceInvContext.get().getCalcNum());
        // Advice type and demand kind are read from the first gap only. Callers must therefore
        // pass a non-empty list whose members share them; genUnMatchedBalanceAdvise skips null and
        // empty lists.
        balanceAdvise.set("advicetype", unMatchInfos.get(0).getAdviseType());
        String demandKind = unMatchInfos.get(0).getDemandKind();
        balanceAdvise.set("demandkind", demandKind);
        balanceAdvise.set("biztype",
            orm.newDynamicObject("bd_biztype", Long.valueOf(422857170485263360L)));

        balanceAdvise.set("billstatus", "A");
        // 添加创建人
        balanceAdvise.set("creator",
            orm.newDynamicObject("bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));

        MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
        MainEntityType matEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
        MainEntityType unitEntityType = MetadataServiceHelper.getDataEntityType("bd_measureunits");

        DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
        // Each gap becomes exactly one new entry, so a list of three gaps yields three entries on
        // this bill.
        for (UnMatchInfo unMatchInfo : unMatchInfos) {
            DynamicObject entry = entries.addNew();
            DynamicObject matchEntryInfo = unMatchInfo.getMatchEntryInfo();
            Long demandBillId = unMatchInfo.getBillId();
            entry.set("demandbillid", demandBillId);
            entry.set("isclosed", "A");
            entry.set("iscancel", "A");

            entry.set("demandorg", new DynamicObject(orgEntityType, unMatchInfo.getDemandOrgId()));
            entry.set("applybilltype", safeStockEntityObj);

            Long materialId = unMatchInfo.getMaterialId();
            // Shared with genUnMatchedBalanceAdvise across all bills, so handleEntryPurchaseOrg
            // can look up purchase organizations for every material in one batch call.
            matIds.add(materialId);
            // Material and base unit are set only for safe-stock sources and only when the new
            // entry has none yet.
            if ("invp_safestock_record".equals(unMatchInfo.getDemandSrcBillEntityNum())) {
                // 来源单据为安全库存时，手动设置物料和基本单位
                if (entry.get("material") == null) {
                    entry.set("material", new DynamicObject(matEntityType, materialId));
                }
                if (entry.get("baseunit") == null) {
                    entry.set("baseunit", new DynamicObject(unitEntityType, unMatchInfo.getBaseUnitId()));
                }
            }

            // Every entry of every bill in one run gets the same systemDate instance created in
            // genUnMatchedBalanceAdvise.
            entry.set("planfinishdate", systemDate);
            // Advice, base and remaining-in quantities all start at the gap quantity; a gap of 30
            // gives 30 in each field.
            entry.set("adviseqty", unMatchInfo.getUnMatchQty());
            entry.set("baseqty", unMatchInfo.getUnMatchQty());
            entry.set("remaininbaseqty", unMatchInfo.getUnMatchQty());

            // 需求组织默认库存组织
            DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
            if (demandInvOrg == null) {
                Long demandInvOrgId =
                    BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"), demandOrgCache);
                if (demandInvOrgId != null) {
                    entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
                }
            }

        }
    }

    /**
     * 构造建议行的采购组织
     * 
     * @param targetBillList
     *            生成的建议单集合
     * @param matIds
     *            建议单分录的物料ID的集合
     * @param balanceOrgId
     *            平衡组织ID
     * @param orm
     *            orm
     */
    private void handleEntryPurchaseOrg(List<DynamicObject> targetBillList, Set<Long> matIds, Long balanceOrgId,
        ORM orm) {
        // Without a balance organization no entry gets a purchase organization and handlePurAdvice
        // is not called for any entry.
        if (balanceOrgId == null) {
            return;
        }

        // 1.准备参数:[{orgId,baseDataType,baseDataId(物料Id),bizType}]
        List<Map<String, Object>> paramList = new ArrayList<>(matIds.size());
        for (Long matId : matIds) {
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("baseDataType", "2");
            paramMap.put("orgId", balanceOrgId);
            paramMap.put("baseDataId", matId);
            paramMap.put("bizType", "3");
            paramList.add(paramMap);
        }

        // 2.调用bd服务的batchGetPurChaseOrg获取物料的采购组织
        Map<String, Object> result =
            (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "pbd", "ICategoryService",
                "batchGetPurChaseOrg", new Object[] {paramList, "invp_safestock_record"});

        // 3.处理返回信息,key为balanceOrgId-matId-3-2,value为采购组织信息
        Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
        // Data is used only from a non-null result whose success flag is true. Otherwise dataMap
        // stays empty and every entry falls back to getPurOrgByRelation.
        if (result != null && (Boolean)result.get("success")) {
            Object data = result.get("data");
            if (data != null) {
                dataMap = (Map<String, Map<String, Object>>)data;
            }
        }

        // 4.逐行填充建议单分录的采购组织
        for (DynamicObject advice : targetBillList) {
            DynamicObjectCollection entrySet = advice.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrySet) {
                Object material = entry.get("material");
                // Entries without a material are skipped entirely, so they get neither a purchase
                // organization nor handlePurAdvice.
                if (material == null) {
                    continue;
                }
                Object materialId = ((DynamicObject)material).getPkValue();
                // Key built in the same layout as described for the service data; for balance
                // organization 100 and material 200 it is "100-200-3-2".
                String cacheKey = new StringBuilder().append(balanceOrgId).append("-").append(materialId).append("-")
                    .append("3").append("-")
                    .append("2").toString();
                Object purchaseOrg = dataMap.get(cacheKey);

                // 4.1:未查找到时按组织关系获取;查到取其中的orgId
                if (purchaseOrg == null) {
                    // Not found in the service data: use the organization-relation lookup, whose
                    // result is cached per balance organization.
                    purchaseOrg = getPurOrgByRelation(balanceOrgId);
                } else {
                    Map<String, Object> purchaseOrgMap = (Map<String, Object>)purchaseOrg;
                    purchaseOrg = purchaseOrgMap.get("orgId");
                }
                // A purchase organization is written only when one was found; handlePurAdvice runs
                // for the entry either way.
                if (purchaseOrg != null) {
                    entry.set("purorg", orm.newDynamicObject("bos_org", purchaseOrg));
                }

                // 4.2:处理采购建议相关组织
                BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache,
                    purOrg2InvOrgCache);
            }
        }
    }
    
    /**
     * 获取平衡组织对应的采购组织：平衡组织本身为采购组织时返回自身，否则按组织关系取默认或首个采购组织
     *
     * @param balanceOrgId
     *            平衡组织
     * @return 采购组织ID
     */
    private Long getPurOrgByRelation(Long balanceOrgId) {
        // A cached 0L is not null, so after a failed lookup later calls return 0L directly instead
        // of querying again.
        Long purchaseOrgId = purRelationOrgCache.get(balanceOrgId);
        if (purchaseOrgId != null) {
            return purchaseOrgId;
        }

        // 判断是否采购组织
        DynamicObject purchaseOrg = BusinessDataServiceHelper.loadSingleFromCache(balanceOrgId,
            "bos_org", "fispurchase");
        // Loads only the fispurchase flag. When the balance organization is itself flagged, it is
        // its own purchase organization and is cached as such.
        if (purchaseOrg.getBoolean("fispurchase")) {
            purRelationOrgCache.put(balanceOrgId, balanceOrgId);
            return balanceOrgId;
        }

        // Asks for organization relations from the balance organization with view type "02" in the
        // "toorg" direction.
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(balanceOrgId);
        param.setToViewType("02");
        param.setDirectViewType("toorg");

        Map<String, Object> orgRelationMap = OrgUnitServiceHelper.getOrgRelation(param);
        List<Map<String, Object>> orgRelations =
            (List<Map<String, Object>>)orgRelationMap.get("data");
        // Prefers the relation marked isDefault; if none is marked, it takes the first relation's
        // orgId. With no relations the result stays null.
        if (orgRelations != null && !orgRelations.isEmpty()) {
            for (Map<String, Object> orgRelation : orgRelations) {
                if (Boolean.TRUE.equals(orgRelation.get("isDefault"))) {
                    purchaseOrgId = (Long)orgRelation.get("orgId");
                    break;
                }
            }
            if (purchaseOrgId == null) {
                purchaseOrgId = (Long)orgRelations.get(0).get("orgId");
            }
        }
        // Example: no relation found, so 0L is cached and this call returns null.
        purRelationOrgCache.put(balanceOrgId, purchaseOrgId != null ? purchaseOrgId : 0L);

        return purchaseOrgId;
    }

    /**
     * 库存水位平衡利库的入口方法
     * 
     * @param balanceScheme
     *            平衡利库方案
     * @param materialIdSet
     *            物料ID的集合
     */
    private void doInvLevelBalanceByScheme(String entityNum, BalanceInventoryScheme balanceScheme,
        Set<Long> materialIdSet) {

        // If the scheme fails needBalanceInvLevel, only the detail message listing the three
        // required conditions is written. No demand is loaded, no advice is built and the result
        // flag is left untouched.
        if (!needBalanceInvLevel(balanceScheme)) {
            StringBuilder detailMsg = new StringBuilder();
            detailMsg
                .append(ResManager.loadKDString("不满足安全库存平衡利库条件：", "BalanceInvLevelStep_0", "scmc-im-business"))
                .append("\n");
            detailMsg
                .append(ResManager.loadKDString("1.需求数据源中包含安全库存。", "BalanceInvLevelStep_1", "scmc-im-business"))
                .append("\n");
            detailMsg
                .append(ResManager.loadKDString("2.平衡利库方案中维护了库存水位维度。", "BalanceInvLevelStep_2", "scmc-im-business"))
                .append("\n");
            detailMsg
                .append(
                    ResManager.loadKDString("3.库存水位维度中包含业务组织，且包含物料或物料分类。", "BalanceInvLevelStep_3",
                        "scmc-im-business"))
                .append("\n");
            stepResult.setDetailMsg(detailMsg.toString());
            return;
        }

        // 判断物料ID是否为空
        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            // 从平衡方案中获取需求数据、供应数据
            ORM orm = ORM.create();
            // 获取需求数据集
            DataSet invLevelDataSet = getInvLevelDataSet(materialIdSet, balanceScheme);
            // Demand rows are materialized, then grouped by the flexmetricid key computed in
            // getInvLevelDataSet. Each group is matched independently.
            DynamicObjectCollection invLevelBillCol = orm.toPlainDynamicObjectCollection(invLevelDataSet);
            // 先按照维度对需求数据进行分组得到每个水位维度中的安全库存需求表
            Map<String, DynamicObjectCollection> demandBillByDimension =
                groupBillByMatchDimension(invLevelBillCol, "entryentity.flexmetricid");

            // Filled by getSupplyData as output parameters: real-time balance rows go into the
            // first collection, all other supply sources into the second.
            DynamicObjectCollection realBalCollection = new DynamicObjectCollection();
            DynamicObjectCollection preInCollection = new DynamicObjectCollection();
            // 获取实时库存和预占补货单并处理预占库存的预留数据
            getSupplyData(materialIdSet, balanceScheme, realBalCollection, preInCollection);
            // 将realBalCollection按照维度进行分组
            Map<String, DynamicObjectCollection> realBalColByDimension =
                groupBillByMatchDimension(realBalCollection, "entryentity.flexmetricid");

            // 预占补货按组织+物料进行分组
            Map<String, DynamicObjectCollection> preInColByDimension =
                groupBillByMatchDimension(preInCollection, "preinmatchfields");

            // 进行维度的匹配
            matchDemandByDimension(demandBillByDimension, realBalColByDimension, preInColByDimension,
                balanceScheme, orm);
            // 按建议类型生成缺口信息的分组
            Map<String, List<UnMatchInfo>> groupedUnMatchInfo =
                BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType(entityNum, entryIdUnMatchMap);
            // 构建平衡利库建议
            Set<Long> adviseIdSet = genUnMatchedBalanceAdvise(balanceScheme, groupedUnMatchInfo, orm);
            // Only a non-empty set is added, so a failed or empty save leaves the context's advice
            // set unchanged here.
            if (adviseIdSet.isEmpty()) {
                return;
            }
            // 自动下推：与其他建议一并在 execute 中下推
            BalanceInvContext.get().getAdviseIdSet().addAll(adviseIdSet);
        } else {
            // With no materials the step neither queries nor writes advice, and stepResult keeps
            // its defaults.
            logger.info("需要做安全库存利库的物料为空。");
        }
    }

    /**
     * 从可用数量中扣减已被预留的数量
     * 
     * @param preInCollection
     *            预占补货供应数据
     * @return 扣减后的供应数据
     */
    private DynamicObjectCollection handleReserveQty(DynamicObjectCollection preInCollection) {
        // Null or empty input is returned as is, without querying reservations.
        if (preInCollection == null || preInCollection.isEmpty()) {
            return preInCollection;
        }
        // 将预占补货单已经被预留出去的数量扣减
        Map<Long, BigDecimal> reserveQtyMap = getReserveData(preInCollection);
        // No reservations found: rows keep their usable quantities untouched.
        if (reserveQtyMap.isEmpty()) {
            return preInCollection;
        }
        // Each row whose entry ID has reservations loses the summed reserved quantity, clamped at
        // zero. Example: usable 50 and reservations of 20 and 40 give 50 − 60 = −10, stored as 0.
        for (DynamicObject preInData : preInCollection) {
            Long billEntryId = preInData.getLong("entryentity.billentryid");
            if (reserveQtyMap.get(billEntryId) == null) {
                continue;
            }
            BigDecimal reserveBaseQty = reserveQtyMap.get(billEntryId);
            BigDecimal supplyQtyValue = preInData.getBigDecimal("entryentity.usablebaseqty");
            supplyQtyValue = supplyQtyValue.subtract(reserveBaseQty);
            if (supplyQtyValue.compareTo(BigDecimal.ZERO) < 0) {
                supplyQtyValue = BigDecimal.ZERO;
            }
            // 动态对象重新赋值
            preInData.set("entryentity.usablebaseqty", supplyQtyValue);
        }
        return preInCollection;
    }

    /**
     * 查询供应分录上预测预留的基本数量
     * 
     * @param preInCollection
     *            预占补货供应数据
     * @return 分录ID <-> 预留基本数量
     */
    private Map<Long, BigDecimal> getReserveData(DynamicObjectCollection preInCollection) {
        // Duplicate entry IDs collapse in the set, so each entry is queried once.
        Set<Long> entryIds = new HashSet<>(preInCollection.size());
        for (DynamicObject preInData : preInCollection) {
            Long entryId = preInData.getLong("entryentity.billentryid");
            entryIds.add(entryId);
        }
        Map<Long, BigDecimal> reserveQtyMap = new HashMap<>(preInCollection.size());
        // An empty ID set returns the empty map without running the query.
        if (entryIds.isEmpty()) {
            return reserveQtyMap;
        }
        // Only reservation records with positive base quantity and ispredict true count toward the
        // deduction.
        QFilter qFilter =
            new QFilter("bal_entryid", "in", entryIds)
                .and("base_qty", ">", 0)
                .and("ispredict", "=", true);

        DataSet reserveRecord = QueryServiceHelper.queryDataSet(ALGO, "msmod_reserve_record",
            "bal_entryid,qty,base_qty, qty2nd", new QFilter[] {qFilter}, null);
        while (reserveRecord.hasNext()) {
            Row row = reserveRecord.next();
            Long balEntryId = row.getLong("bal_entryid");
            BigDecimal baseQty = row.getBigDecimal("base_qty");
            // Several records for one entry are summed; base quantities 5 and 7 give 12.
            if (reserveQtyMap.get(balEntryId) != null) {
                // 同一分录有多条预留记录时累加
                baseQty = baseQty.add(reserveQtyMap.get(balEntryId));
            }
            reserveQtyMap.put(balEntryId, baseQty);
        }
        return reserveQtyMap;
    }

    /**
     * 生成基于缺口信息的平衡库存建议
     * 
     * @param balanceScheme
     *            平衡库存方案
     * @param groupedUnMatchMap
     *            缺口信息集合
     * @param orm
     *            ORM对象
     * @return 保存成功的建议单ID
     */
    private Set<Long> genUnMatchedBalanceAdvise(BalanceInventoryScheme balanceScheme,
        Map<String, List<UnMatchInfo>> groupedUnMatchMap, ORM orm) {
        // Builds one advice bill per non-empty gap group, fills purchase organizations, saves all
        // bills in one call, then records counts and errors in stepResult.
        Set<Long> adviseIdSet = new HashSet<>();
        int centerPurCount = 0, purCount = 0;
        StringBuilder stepErrorMsg = new StringBuilder();
        List<DynamicObject> targetBillList = new ArrayList<>(groupedUnMatchMap.size());
        Date systemDate = new Date();
        // 记录物料Id集合
        Set<Long> matIds = new HashSet<>(groupedUnMatchMap.size());
        // 预先生成建议单ID
        long[] adviceIds = DB.genGlobalLongIds(groupedUnMatchMap.size());
        // IDs are pre-generated one per group, but the index advances only for non-empty lists, so
        // trailing IDs may go unused.
        int index = 0;
        for (List<UnMatchInfo> unMatchInfoList : groupedUnMatchMap.values()) {
            if (unMatchInfoList != null && !unMatchInfoList.isEmpty()) {
                DynamicObject balanceAdvice =
                    orm.newDynamicObject("im_balanceinv_advice");
                // The ID is set before handleAdvice so the bill already carries its key when
                // entries are added.
                balanceAdvice.set("id", adviceIds[index++]);
                handleAdvice(balanceScheme, unMatchInfoList, balanceAdvice, systemDate, matIds);
                targetBillList.add(balanceAdvice);
                // Counts bills by header advice type: "A" adds to purCount, "F" to centerPurCount,
                // and any other type to neither.
                String adviseType = balanceAdvice.getString("advicetype");
                if ("A".equals(adviseType)) {
                    purCount++;
                    continue;
                }
                if ("F".equals(adviseType)) {
                    centerPurCount++;
                }
            }
        }
        // 处理每一行的采购组织
        handleEntryPurchaseOrg(targetBillList, matIds, BalanceInvContext.get().getBalanceOrgId(), orm);
        // 保存建议单
        try (TXHandle txHandle = TX.requiresNew()) {
            // The save runs inside TX.requiresNew, so it is its own transaction apart from any
            // transaction the caller holds.
            try {
                // 使用 OperationResult result 接收调用 保存操作
                OperationResult result = SaveServiceHelper.saveOperate(
                    "im_balanceinv_advice", targetBillList.toArray(new DynamicObject[0]),
                    OperateOption.create());
                // A failed save appends the loaded failure text plus the helper's error details
                // and marks the step with STEP_RESULT_E. No IDs are returned in that case.
                if (!result.isSuccess()) {
                    String balanceInvMsg2 =
                        ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business");
                    String balanceInvMsg4 =
                        ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business");
                    stepErrorMsg.append(balanceInvMsg2).append(balanceInvMsg4).append("\n");
                    stepErrorMsg.append(BalanceInvExecuteHelper.getBillOperateErrorMsg(result));
                    stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
                } else {
                    // Only IDs the save reports as successful are returned, each cast to Long.
                    List<Object> successPkIds = result.getSuccessPkIds();
                    for (Object successPkId : successPkIds) {
                        adviseIdSet.add((Long)successPkId);
                    }
                }
            } catch (Exception e1) {
                // An exception during the save is recorded the same way as a failed result, so it
                // does not propagate to execute().
                String balanceInvMsg2 =
                    ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business");
                String balanceInvMsg4 =
                    ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business");
                stepErrorMsg.append(balanceInvMsg2).append(balanceInvMsg4).append("\n");
                stepErrorMsg.append(BalanceInvExecuteHelper.getExceptionMessage(e1));
                stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
            }

        }
        // 记录生成的建议行数
        StringBuilder detailMsg = new StringBuilder();
        // Earlier detail text, such as text from a previous run of this step on the same instance,
        // is kept in front of the new counts.
        if (!StringUtils.isEmpty(stepResult.getDetailMsg())) {
            detailMsg.append(stepResult.getDetailMsg());
        }
        // The counts reflect bills built, not bills saved, so they are reported even when the save
        // failed.
        String balanceInvMsg5 =
            String.format(
                ResManager.loadKDString("生成的外购建议数量：%1$s条。", "BalanceInvExecuteHelper_5",
                    "scmc-im-business"),
                purCount);
        String balanceInvMsg6 = String.format(
            ResManager.loadKDString("生成的集采建议数量：%1$s条。", "BalanceInvExecuteHelper_6", "scmc-im-business"),
            centerPurCount);
        detailMsg.append(balanceInvMsg5).append("\n").append(balanceInvMsg6).append("\n");
        detailMsg.append(stepErrorMsg);
        // Any error text marks the step result as failed, in addition to the flags set in the save
        // branches.
        if (!StringUtils.isEmpty(stepErrorMsg.toString())) {
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
        }
        stepResult.setDetailMsg(detailMsg.toString());
        // 累计处理条数
        stepResult.setProcessData(stepResult.getProcessData() + purCount + centerPurCount);
        return adviseIdSet;
    }

    private void matchDemandByDimension(Map<String, DynamicObjectCollection> demandBillByDimension,
        Map<String, DynamicObjectCollection> realBalColByDimension,
        Map<String, DynamicObjectCollection> preInColByDimension, BalanceInventoryScheme balanceScheme, ORM orm) {
        // Null or empty demand grouping means nothing is matched and no gaps are recorded.
        if (demandBillByDimension == null || demandBillByDimension.isEmpty()) {
            return;
        }

        // 业务类型固定
        DynamicObject bizType = orm.newDynamicObject("bd_biztype", Long.valueOf(422857170485263360L));
        // Each demand group is processed on its own, so supply consumed by one group reduces what
        // the next group sees only when they share supply rows.
        for (Map.Entry<String, DynamicObjectCollection> demandBillEntry : demandBillByDimension.entrySet()) {
            String dimensionKey = demandBillEntry.getKey();
            // 需求单据
            DynamicObjectCollection demandBills = demandBillEntry.getValue();
            if (demandBills == null || demandBills.isEmpty()) {
                continue;
            }
            // Real-time balance is matched first under the same dimension key. Fully satisfied
            // demand rows are removed from demandBills in place.
            matchByDimension(demandBills, realBalColByDimension, dimensionKey, balanceScheme, bizType);
            // 实时库存匹配完进行预占补货的匹配
            if (!demandBills.isEmpty()) {
                // The literal "preinmatchfields" makes matchByDimension look up supply by each
                // demand row's own pre-in key (demand organization plus material) rather than by
                // the group key.
                matchByDimension(demandBills, preInColByDimension, "preinmatchfields", balanceScheme,
                    bizType);
            }
            // Runs after both passes, so only rows that still have quantity become pure demand and
            // gaps.
            buildPureDemand(demandBills, balanceScheme, bizType);

        }
    }

    private void buildPureDemand(DynamicObjectCollection demandBills, BalanceInventoryScheme balanceScheme,
        DynamicObject bizType) {
        // 剩余的需求没有供应进行匹配时构建纯需求行
        if (demandBills == null || demandBills.isEmpty()) {
            return;
        }
        // Rows whose remaining quantity is zero or less, such as zero-demand rows never removed by
        // matching, are skipped.
        for (DynamicObject demandBill : demandBills) {
            if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // 构建一条需求行
            Long demandBillId = demandBill.getLong("id");
            // Passes the original quantity and the last recorded order. Example: original 100 with
            // 60 matched gives a pure-demand row with remaining 40.
            DynamicObject matchResultEntry = BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill,
                demandOriginQtyCache.get(demandBillId), demandBill.getBigDecimal("entryentity.demandqty"),
                demandOrderCache.get(demandBillId));
            matchResultEntry.set("biztype", bizType);
            matchResultEntry.set("demandkind", "B");
            // 纯需求
            BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
            // The gap carries the remaining quantity, not the original one, with demand kind "B".
            UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill, demandQty);
            unMatchInfo.setBalanceOrgId(balanceScheme.getBalanceOrgId());
            unMatchInfo.setMatchEntryInfo(matchResultEntry);
            unMatchInfo.setDemandKind("B");
            // Gaps are grouped by the demand bill ID, so one bill can collect several gaps across
            // dimensions.
            entryIdUnMatchMap.computeIfAbsent(unMatchInfo.getBillId(), k -> new ArrayList<>()).add(unMatchInfo);

        }
    }

    /**
     * 进行匹配
     *
     * @param demandBills
     *            需求行
     * @param supplyColByDimension
     *            供应单据
     * @param dimensionKey
     *            维度
     * @param balanceScheme
     *            平衡方案
     * @param bizType
     *            业务类型
     */
    private void matchByDimension(DynamicObjectCollection demandBills,
        Map<String, DynamicObjectCollection> supplyColByDimension, String dimensionKey,
        BalanceInventoryScheme balanceScheme, DynamicObject bizType) {
        // Consumes supply in collection order for each demand row in order, changing both sides in
        // place; later calls see the reduced quantities.
        Iterator<DynamicObject> iterator = demandBills.iterator();
        BigDecimal matchBaseQty = BigDecimal.ZERO;
        BigDecimal matchQty = BigDecimal.ZERO;
        BigDecimal matchQty2nd = BigDecimal.ZERO;
        // Order restarts at 1 on each call and counts zero-quantity rows too. A second pass after
        // removals overwrites demandOrderCache with new positions.
        int demandOrder = 0;
        BalanceInvContext ctx = BalanceInvContext.get();
        while (iterator.hasNext()) {
            demandOrder++;
            DynamicObject demandBill = iterator.next();
            // 需求单据id
            long demandBillId = demandBill.getLong("id");
            // 记录需求顺序
            demandOrderCache.put(demandBillId, demandOrder);
            // 需求行初始默认数量
            BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
            // 获取需求单的初始数量 便于在构建纯需求单的时候取值
            demandOriginQtyCache.putIfAbsent(demandBillId, originDemandBaseQty);
            // 需求数量为0的不构建行
            if (originDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                // Zero or negative demand is skipped but stays in the collection. putIfAbsent
                // above has already recorded its original quantity from the first pass.
                continue;
            }
            // 预占补货按需求行自身的预占匹配键获取供应
            String supplyKey =
                "preinmatchfields".equals(dimensionKey)
                    ? demandBill.getString("preinmatchfields") : dimensionKey;
            // 获取到供应表
            DynamicObjectCollection supplyBills = supplyColByDimension.get(supplyKey);
            // No supply under the key leaves the demand row unchanged for the next pass or for
            // buildPureDemand.
            if (supplyBills != null && !supplyBills.isEmpty()) {
                for (DynamicObject supplyBill : supplyBills) {
                    BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                    // Guards against a row already reduced to zero; it is removed from the
                    // caller's collection and the supply loop stops.
                    if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                        iterator.remove();
                        break;
                    }
                    // 需要进行数量的比较
                    BigDecimal supplyBaseQty = supplyBill.getBigDecimal("entryentity.usablebaseqty");
                    // 供应不大于0时跳过
                    if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    // 判断需求和供应的数量
                    if (curDemandBaseQty.compareTo(supplyBaseQty) <= 0) {
                        // Matches the smaller quantity. Demand 30 against supply 50 gives 30,
                        // leaving supply 20 and demand 0, so the row is removed below.
                        matchBaseQty = curDemandBaseQty;
                    } else {
                        matchBaseQty = supplyBaseQty;
                    }
                    // Reset for each supply row so a previous unit or auxiliary result does not
                    // leak into this match.
                    matchQty = BigDecimal.ZERO;
                    matchQty2nd = BigDecimal.ZERO;
                    // 计算匹配数量
                    if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") != null) {
                        // Quantity in the supply's own unit is computed only when the supply row
                        // has a unit; otherwise it stays zero.
                        matchQty =
                            BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
                                supplyBill.getLong("entryentity.material"), supplyBill.getLong("entryentity.unit"),
                                supplyBill.getLong("entryentity.baseunit"), unitPrecisionCache);
                    }
                    // 匹配辅数量
                    if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") != null
                        && BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null
                        && supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0) {
                        // Auxiliary quantity scales by the supply's original ratio. Match 30 with
                        // original auxiliary 10 and original base 60 gives 5, rounded HALF_UP to
                        // the auxiliary unit's precision.
                        matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty"))
                            .divide(supplyBill.getBigDecimal("entryentity.originbaseqty"),
                                BalanceInvExecuteHelper.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"),
                                    unitPrecisionCache),
                                RoundingMode.HALF_UP);
                    }
                    // 封装匹配信息对象
                    MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd,
                        demandOriginQtyCache.get(demandBillId), curDemandBaseQty);
                    // 更新剩余的需求参与后续的平衡
                    BigDecimal demandRemainQty = curDemandBaseQty.subtract(matchBaseQty);
                    // Remaining demand is written back so the next supply row and the pre-in pass
                    // start from what is left.
                    demandBill.set("entryentity.demandqty", demandRemainQty);
                    // 更新剩余的供应参与后续的平衡
                    supplyBill.set("entryentity.usablebaseqty", supplyBaseQty.subtract(matchBaseQty));
                    // 添加 匹配结果行
                    DynamicObject matchResultEntry =
                        BalanceInvExecuteHelper.addMatchResultEntry(demandBill, supplyBill, matchInfo, demandOrder);
                    // Every match row gets the fixed business type and demand kind "B", the same
                    // values buildPureDemand sets.
                    matchResultEntry.set("biztype", bizType);
                    matchResultEntry.set("demandkind", "B");
                    // A fully satisfied row leaves the collection, so buildPureDemand never sees
                    // it.
                    if (demandRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    private void getSupplyData(Set<Long> materialIdSet, BalanceInventoryScheme balanceScheme,
        DynamicObjectCollection realBalCollection, DynamicObjectCollection preInCollection) {
        // Each supply data source in the scheme is queried separately, then routed by entity
        // number.
        List<String> supplyDsList = balanceScheme.getSupplyDsList();
        ORM orm = ORM.create();
        for (String supplyEntityNumber : supplyDsList) {
            boolean isRealBalSupply = "im_inv_realbalance".equals(supplyEntityNumber);
            DataSet srcDataSet =
                getSafeStockSupplyDataSet(balanceScheme, supplyEntityNumber, materialIdSet, isRealBalSupply);
            DynamicObjectCollection srcDataCollection = orm.toPlainDynamicObjectCollection(srcDataSet);
            if (srcDataCollection == null || srcDataCollection.isEmpty()) {
                continue;
            }
            // Real-time balance rows are kept as queried. Every other source first has predicted
            // reservations deducted by handleReserveQty.
            if (isRealBalSupply) {
                realBalCollection.addAll(srcDataCollection);
                continue;
            }
            // 处理减掉预留的逻辑
            preInCollection.addAll(handleReserveQty(srcDataCollection));
        }
    }

    /**
     * 获取安全库存平衡计算所需的供应数据
     *
     * @param balanceScheme
     *            平衡方案
     * @param supplyEntityNumber
     *            平衡库存供应切面数据源
     * @param materialIdSet
     *            物料ID集合
     * @param isRealBalSupply
     *            是否为实时库存数据源
     * @return 供应数据
     */
    private DataSet getSafeStockSupplyDataSet(BalanceInventoryScheme balanceScheme, String supplyEntityNumber,
        Set<Long> materialIdSet, boolean isRealBalSupply) {
        // Field names are mapped from target to source fields per data source, so each source can
        // use different physical field names.
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(supplyEntityNumber);
        // 单据体物料
        String materialField = target2SourceFieldMap.get("entryentity.material");
        String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
        QFilter supplyFilter = supplyModel.getDataSourceFilter(supplyEntityNumber);
        // Restricts supply to the requested materials plus the source's own filter.
        QFilter filter = new QFilter(materialField, "in", materialIdSet).and(supplyFilter);
        // The organization filter is added at query time only when the source maps a supply
        // organization field; the in-memory filter below applies it either way.
        if (!StringUtils.isBlank(supplyOrgField)) {
            filter.and(supplyOrgField, "in", balanceScheme.getContainSafeInvOrgs());
        }
        String selector = supplyModel.getMatchSelector(supplyEntityNumber);
        StringBuilder selectorBuilder = new StringBuilder();
        selectorBuilder.append(selector);
        // Adds constant order and priority columns and an empty preinmatchfields column, the key
        // column MatchDimensionTransFunc is given for non-real-balance sources.
        selectorBuilder.append(",0 as ").append("supplyorder");
        selectorBuilder.append(",0 as ").append("priority");
        selectorBuilder.append(",0 as ").append("supplypriority");
        selectorBuilder.append(",0 as ").append("invstatuspriority");
        selectorBuilder.append(",'' as ").append("preinmatchfields");
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber, selectorBuilder.toString(),
            filter.toArray(), "");
        selectorBuilder.setLength(0);
        RowMeta rowMeta = dataSet.getRowMeta();
        InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
        Map<String, String> targetFormulaMap = supplyModel.getTargetExpressionMap(supplyEntityNumber);
        // Real balance is keyed by the scheme's supply dimension fields into flexmetricid. Other
        // sources are keyed by supply organization plus material, pairing with the demand side's
        // demand organization plus material.
        String matchKey =
            isRealBalSupply ? "entryentity.flexmetricid" : "preinmatchfields";
        List<String> matchFields = invDimensionInfo.getSupplyFields();
        if (!isRealBalSupply) {
            matchFields =
                Arrays.asList("entryentity.supplyorgunit", "entryentity.material");
        }
        // Formula values are applied before the dimension key is built, so the key uses the
        // transformed target fields.
        dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
            .map(new MatchDimensionTransFunc(rowMeta, matchFields, matchKey));
        // Filters on the mapped target field after transformation, catching rows from sources that
        // had no organization field at query time.
        QFilter expressFilterVal =
                new QFilter("entryentity.supplyorgunit", "in", balanceScheme.getContainSafeInvOrgs());
        // 过滤不满足安全库存承接组织的供应数据
        dataSet = dataSet.filter(expressFilterVal.toString());

        return dataSet;

    }

    /**
     * 根据匹配键对单据进行分组
     *
     * @param billCol
     *            单据集合
     * @param matchKey
     *            分组关键键值
     * @return 分组后的结果
     */
    private Map<String, DynamicObjectCollection> groupBillByMatchDimension(DynamicObjectCollection billCol,
        String matchKey) {
        // Rows keep their incoming order within each group. A null key is a valid HashMap key, so
        // rows without one form their own group.
        Map<String, DynamicObjectCollection> dimensionGroupBillMap = new HashMap<>(16);

        for (DynamicObject demandBill : billCol) {
            String flexMetricId = demandBill.getString(matchKey);
            dimensionGroupBillMap.computeIfAbsent(flexMetricId, k -> new DynamicObjectCollection()).add(demandBill);
        }

        return dimensionGroupBillMap;
    }

    /**
     * 判断是否需要进行库存水位平衡利库
     *
     * @param balanceScheme
     *            平衡库存方案
     * @return 是否执行
     */
    private boolean needBalanceInvLevel(BalanceInventoryScheme balanceScheme) {
        // 判断是否包含安全库存
        // 判断方案是否维护水位维度
        // 判断水位维度是否包含业务组织，且包含物料或物料分组维度
        if (balanceScheme.getDemandModel().getDataSourceMap().containsKey("invp_safestock_record")) {
            // Requires all three: a safe-stock demand source, a dimension definition, and
            // dimensions containing an organization plus material or material group.
            if (balanceScheme.getInvDimensionInfo() == null) {
                return false;
            }
            Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
            if (dimensionFields.contains("bos_org")
                && (dimensionFields.contains("bd_material")
                    || dimensionFields.contains("bd_materialgroup"))) {
                return true;
            }
        }
        return false;
    }

    private DataSet getInvLevelDataSet(Set<Long> materialIdSet, BalanceInventoryScheme balanceScheme) {
        // Builds the safe-stock demand dataset, expanding material groups to materials when
        // needed, then adds formula values and both match keys.
        DemandModel demandModel = balanceScheme.getDemandModel();
        // 获取库存水位维度信息
        InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
        List<QFilter> filterList = new ArrayList<>();
        QFilter dataSourceFilter =
            demandModel.getDataSourceFilter("invp_safestock_record");
        filterList.add(dataSourceFilter);
        // Only safe-stock records of the scheme's organizations are loaded.
        Set<Long> orgIds = balanceScheme.getContainSafeInvOrgs();
        QFilter orgFilter = new QFilter("bos_org", "in", orgIds);
        filterList.add(orgFilter);
        // With a material dimension, materials filter the query directly. Otherwise they filter
        // the group-detail join below.
        if (invDimensionInfo.containsMaterial()) {
            QFilter materialFilter = new QFilter("bd_material", "in", materialIdSet);
            filterList.add(materialFilter);
        }
        // 按水位维度过滤
        Long dimensionId = balanceScheme.getInvLevelInfoId();
        logger.info("BalanceInvLevelStep.getInvLevelDataSet：获取水位维度过滤条件值={}", dimensionId);
        // Restricts records to the scheme's inventory-level dimension ID.
        QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
        filterList.add(dimensionFilter);
        String selector = demandModel.getMatchSelector("invp_safestock_record");
        // Without a material dimension the group field is needed as the join key.
        if (!invDimensionInfo.containsMaterial()) {
            // 未维护物料时，添加物料分组作为查询字段
            selector = selector + "," + "bd_materialgroup";
        }
        // 添加id字段
        selector = selector + "," + "id";
        // Empty placeholder that the last MatchDimensionTransFunc writes the pre-in key into.
        selector = selector + ",'' as " + "preinmatchfields";
        // Ordered by modifytime descending. Grouping keeps this order, so recently modified
        // records are matched against supply first.
        DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "invp_safestock_record", selector, filterList.toArray(new QFilter[0]),
            "modifytime desc");
        // Each group-level record joins to every detail row of its group, so one record yields one
        // demand row per material in the requested set.
        if (!invDimensionInfo.containsMaterial()) {
            QFilter materialFilter =
                new QFilter("material", "in", materialIdSet);
            DataSet matGroupDataSet =
                QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail",
                    "group,material,material.baseunit", new QFilter[] {materialFilter},
                    "");
            // Keeps every demand column except material and base unit, which are replaced by the
            // detail row's material and its base unit.
            List<String> selectorList = new ArrayList<>(demandDataSet.getRowMeta().getFields().length);
            for (Field field : demandDataSet.getRowMeta().getFields()) {
                selectorList.add(field.getName());
            }
            selectorList.remove("entryentity.material");
            selectorList.remove("entryentity.baseunit");
            selectorList.add("material as entryentity.material");
            selectorList.add("material.baseunit as entryentity.baseunit");
            // Removes the base-unit expression from the map the demand model returns, which is
            // read again below, so the joined base unit is not replaced by a formula.
            demandModel.getTargetExpressionMap("invp_safestock_record")
                .remove("entryentity.baseunit");
            // 按物料分组时一条需求对应多个物料，用join展开
            demandDataSet = demandDataSet.join(matGroupDataSet)
                .on("bd_materialgroup", "group").select(selectorList.toArray(new String[0]))
                .finish();
        }
        // Row metadata is read after the optional join, so the transforms see the replaced
        // columns.
        RowMeta rowMeta = demandDataSet.getRowMeta();
        Map<String, String> targetFormulaMap =
            demandModel.getTargetExpressionMap("invp_safestock_record");
        // Pre-in key fields pair with the supply side's supply organization plus material.
        List<String> preInMatchFields =
            Arrays.asList("entryentity.demandorg", "entryentity.material");
        // Order matters: formula values first, then the flexmetricid key from the scheme's demand
        // fields, then the pre-in key.
        demandDataSet = demandDataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
            .map(new MatchDimensionTransFunc(rowMeta, invDimensionInfo.getDemandFields(), "entryentity.flexmetricid"))
            .map(new MatchDimensionTransFunc(rowMeta, preInMatchFields, "preinmatchfields"));
        return demandDataSet;
    }
}
