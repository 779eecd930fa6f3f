/*
 * Runs a balanced-inventory analysis over a list of requirement-bill entry IDs in two phases.
 * execute checks the list size and the license, creates a calculation log with one entry per
 * preparation step, and starts a background task. That task runs the preparation steps in order,
 * groups the entry IDs by material into batches, and adds one log entry per batch and calculation
 * step. It caches each batch's parameters under a key and publishes that key to a message queue.
 * It then polls status until success, failure or timeout, and always finishes the log and frees
 * the locks, cache keys and context. executeOneBatch rebuilds a context from one batch's parameter
 * map and runs that batch's steps.
 */
package kd.scmc.im.business.balanceinv.workbench.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;

/**
 * @Description: 平衡库存分析工作台执行器
 */
public class BalanceInvWorkBenchExecutor {
    private static final Log logger = LogFactory.getLog(BalanceInvWorkBenchExecutor.class);
    public static final String TYPE_PREPARE = "B";//平衡库存分析准备
    public static final String TYPE_EXECUTE = "C";//平衡库存分析运算
    /**
     * Target number of entry IDs per batch: a material with at least this many entries forms its
     * own batch, which can be larger. Smaller materials are merged until a group reaches this
     * size.
     */
    public static int BATCH_SIZE = 1000;//一千条一组数据
    public static final String IM_BALANCEINV_STEP = "im_balanceinv_step";
    /**
     * Upper bound checked by limitCheck: a list of 100000 IDs passes and 100001 throws.
     */
    public static int MAXSIZE = 100000;//接口请求批量最大10万
    private Long balanceOrgId;//平衡利库组织ID
    private Long balanceInvSchemeId;//平衡利库方案ID
    private List<Long> requireEntryIds;//用料清单单据-用料清单分录ID范围
    private String calculateNum;//运算编码
    private Long calLogId;//运算日志ID
    /**
     * Polling limit for waitForEnd in seconds; it is multiplied by 1000L so it can be compared
     * with millisecond timestamps.
     */
    public static int OUT_TIME = 3600;//超时时间（秒），默认1小时

    /**
     * 执行平衡库存分析
     * 具体流程：
     * 1.限定校验
     * 2.执行准备工作
     * 3.异步运算
     *
     * @param balanceOrgId
     * @param balanceInvSchemeId
     * @param requireEntryIds
     * @return 执行日志ID
     */
    public Long execute(Long balanceOrgId, Long balanceInvSchemeId, List<Long> requireEntryIds) {
        // 限定校验
        limitCheck(requireEntryIds);
        // 执行准备工作
        this.balanceOrgId = balanceOrgId;
        // The background task and buildBalanceInvLog read these fields rather than parameters, so
        // they must be set before either runs. Calling execute again on the same instance before a
        // run ends changes what that run reads.
        this.balanceInvSchemeId = balanceInvSchemeId;
        this.requireEntryIds = requireEntryIds;
        BalanceInvExecuteHelper.checkLicense();//license校验
        // The calculation number keys the run status, the batch cache keys and the log header, so
        // it must exist before the log is built.
        calculateNum = BalanceInvExecuteHelper.genCalculateNum();
        calLogId = buildBalanceInvLog();
        // Returns right after the task is queued; the caller gets the log ID while the work is
        // still running.
        asynExecute();
        return calLogId;
    }

    /**
     * 限定校验
     *
     * @param requireEntryIds
     */
    private void limitCheck(List<Long> requireEntryIds) {
        // A null list fails here with a NullPointerException, before any log is created.
        if (requireEntryIds.size() > MAXSIZE) {
            throw new KDBizException(ResManager.loadKDString("接口请求批量最大不能超过10万。", "BalanceInvWorkBenchExecutor_0", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * 异步运算
     */
    private void asynExecute() {
        // The lambda runs once on the "balanceinv" pool, so every step below runs off the caller's
        // thread.
        ThreadPools.executeOnce("balanceinv", () -> {
            //准备运算参数
            logger.info("平衡利库运算开始，运算编码：" + calculateNum);
            // The context takes its entry IDs, scheme, org and calculation number from the fields
            // set by execute.
            BalanceInvContext ctx = buildContext();
            //互斥锁
            DLock mutexDLock = getMutexDLock();
            // The lock is kept on the context so that code holding the context can reach it; it is
            // unlocked in the finally block.
            ctx.setLock(mutexDLock);
            try {
                // Status is set to running first because waitForEnd stops as soon as the status is
                // anything else.
                BalanceInvLogUtils.setBalanceInvStatus(calculateNum, BalanceInvLogConstants.STATUS_RUNNING);
                //准备运算
                if (prepareExecute()) {
                    //按物料分组
                    List<List<Long>> entryIdGrouped = getGroupedEntryIds(ctx.getEntryIds(), BATCH_SIZE);
                    //执行运算
                    calculationExecute(ctx, entryIdGrouped);
                    // Reached only after every batch message is published. A preparation failure
                    // skips batching and polling and goes straight to the finally block.
                    waitForEnd();
                }
            } finally {
                //运算记录
                BalanceInvLogUtils.processBalanceLog(calLogId, calculateNum);
                //释放ctx和锁
                MutexHelper.release("im_balance_workbenches", "balanceinv",
                        String.valueOf(ctx.getBalanceOrgId()));
                // The mutex and the distributed lock are both keyed by the balance org ID and are
                // freed even when a step throws.
                mutexDLock.unlock();
                // Removes the cache keys for the calculation number and its batch counter.
                // ctx.release() comes last so nothing here depends on a context that is already
                // gone.
                clear();
                ctx.release();
            }
        });
    }

    /**
     * 定时轮询
     */
    private void waitForEnd() {
        // 记录时间，超过超时时间走失败处理
        long startTime = System.currentTimeMillis();
        long endTime;
        do {
            try {
                // The first check happens only after a 2-second sleep. An interrupt is swallowed
                // and polling goes on.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            int runningBatchNum = BalanceInvLogUtils.getRunningBatchNum(calculateNum);
            String planLogStatus = BalanceInvLogUtils.getBalanceInvStatus(calculateNum);
            // A status other than running means a batch or step has already decided the outcome,
            // for example failure set by executeOneBatch, so that status is kept.
            if (!BalanceInvLogConstants.STATUS_RUNNING.equals(planLogStatus)) {
                return;
            }
            // Zero or fewer running batches ends the run as a success.
            if (runningBatchNum <= 0) {
                BalanceInvLogUtils.setBalanceInvStatus(calculateNum, BalanceInvLogConstants.STATUS_SUCCESS);
                return;
            }

            endTime = System.currentTimeMillis();
        } while (endTime - startTime <= OUT_TIME * 1000L);
        // Reached only on timeout. With OUT_TIME 3600 the limit is 3,600,000 ms, about 1800 polls
        // of 2 seconds each.
        BalanceInvLogUtils.setBalanceInvStatus(calculateNum, BalanceInvLogConstants.STATUS_FAIL);
    }

    /**
     * 发送批次消息
     * @param context
     * @param entryIdGrouped
     */
    private void calculationExecute(BalanceInvContext context, List<List<Long>> entryIdGrouped) {
        // 发送MQ批次消息队列
        //添加计划日志批，并返回行ID
        int batchSize = entryIdGrouped.size();
        // The running-batch count is set to the number of batches before any message is published;
        // waitForEnd reads this counter.
        BalanceInvLogUtils.initRunningBatchNum(calculateNum, batchSize);
        Map<Integer, List<Long>> batchLogMap = addBatchLog(batchSize);
        // Integer share of 89 progress points per batch. For example, 3 batches give 29 each and
        // 100 batches give 0. Together with the 10 points of preparation this stays at or below
        // 99.
        int batchRate = batchSize == 0 ? 0 : 89 / batchSize;
        for (Map.Entry<Integer, List<Long>> batchLogEntry : batchLogMap.entrySet()) {
            //构建并缓存批次参数
            Integer batch = batchLogEntry.getKey();
            List<Long> logEntryIds = batchLogEntry.getValue();
            // Batch numbers from addBatchLog start at 1, so batch n maps to grouped list index n -
            // 1.
            List<Long> entryIds = entryIdGrouped.get(batch - 1)  ;
            Map<String, Object> param = buildBatchParam(context, logEntryIds, entryIds, batchRate);
            // The key is calculation number + "batch" + n. Parameters are cached before publishing
            // so that a consumer reading the key finds them.
            String batchKey = context.getCalcNum() + "batch" + batch;
            cacheBatchParam(param, batchKey);
            // 发布消息
            sendBalanceInvCalMsg(batchKey);
        }
    }


    /**
     * 发起消息队列
     * @param batchKey
     */
    @SuppressWarnings("resource")
    private void sendBalanceInvCalMsg(String batchKey) {
        // A new publisher is created for each message and closed in finally, even if publish
        // throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("scmc", "kd.scmc.im.balanceinvcal_queue");
        try {
            pub.publish(batchKey);
        } finally {
            pub.close();
        }
    }

    /**
     * 构建批次参数
     * @param ctx
     * @param logEntryIds
     * @param entryIds
     * @param batchRate
     * @return
     */
    private Map<String, Object> buildBatchParam(BalanceInvContext ctx, List<Long> logEntryIds, List<Long> entryIds, int batchRate) {
        // The keys must match the readers: buildBatchContext reads the org, scheme, entry IDs,
        // calculation number, debug mode and match detail ID; executeOneBatch reads logentryids
        // and rate.
        Map<String, Object> param = new HashMap<>(10);
        param.put("balanceorgid", balanceOrgId);
        param.put("balanceinvschemeid", balanceInvSchemeId);
        param.put("calculatenum", calculateNum);
        param.put("callogid", calLogId);
        param.put("logentryids", logEntryIds);
        param.put("entryids", entryIds);
        param.put("matchdetailid", ctx.getMatchDetailId());
        param.put("debugmode", ctx.getDebugMode());
        param.put("rate", batchRate);
        return param;
    }

    /**
     * 缓存批次参数
     * @param params
     * @param batchKey
     */
    private void cacheBatchParam(Map<String, Object> params, String batchKey) {
        DistributeSessionlessCache sessionLessCache = BalanceInvExecuteHelper.getDistributeSessionlessCache();
        // Stored as a JSON string in the distributed cache so that any node consuming the queue
        // message can read it.
        sessionLessCache.put(batchKey, SerializationUtils.toJsonString(params));
    }

    /**
     * 为每个批次添加运算步骤日志分录
     * 返回：批次 -> 日志分录ID
     * @param size
     * @return
     */
    private Map<Integer, List<Long>> addBatchLog(int size) {
        //读取计划日志步骤信息
        QFilter filter = new QFilter("calctype", "=", TYPE_EXECUTE);
        // Calculation steps (type C) are sorted by step, so each batch gets its log entries in
        // step order.
        DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(),
                IM_BALANCEINV_STEP, "id,step,name,implclass", filter.toArray(),
                "step");
        //读取计划日志
        String selector = "entryentity.id,entryentity.seq,entryentity.calstep,entryentity.calstep.implclass";
        DynamicObject calcLogInfo = BusinessDataServiceHelper.loadSingle(calLogId, BalanceInvLogConstants.ENTITY_NUM, selector);
        DynamicObjectCollection logEntries = calcLogInfo.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
        //准备运算步骤日志行
        long[] ids = DB.genGlobalLongIds(size * stepCol.size());
        int index = 0;
        Map<Integer, List<Long>> logEntryIdMap = new HashMap<>(size);
        for (int i = 1; i <= size; i++) {
            for (DynamicObject stepInfo : stepCol) {
                long logEntryId = ids[index];
                Long stepId = stepInfo.getLong("id");
                DynamicObject logEntry = logEntries.addNew();
                logEntry.set("id", logEntryId);
                logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
                // The sequence continues after the existing preparation entries: with 2 of them,
                // the first batch entry gets seq 3.
                logEntry.set("seq", logEntries.size());
                // Batch numbers 1..size map to their step log-entry IDs in step order; these
                // become each batch's logentryids.
                logEntryIdMap.computeIfAbsent(i, k -> new ArrayList<Long>()).add(logEntryId);
                index++;
            }
        }
        // All new entries are saved in one call, after the loop.
        SaveServiceHelper.save(new DynamicObject[]{calcLogInfo});
        return logEntryIdMap;
    }

    /**
     * 根据物料进行批次分组
     *
     * @param entryIds
     * @param batchSize
     * @return
     */
    private List<List<Long>> getGroupedEntryIds(List<Long> entryIds, int batchSize) {
        // Entry IDs that this query does not return are never placed in any batch.
        QFilter filter = new QFilter("billentry.id", "in", entryIds);
        //物料ID>分录ID集合
        Map<Long, Set<Long>> groupedEntryIdMap = new HashMap<>(16);
        //查询用料清单分录
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_requirapplybill", "billentry.id,billentry.materialmasterid", filter.toArray(), "")) {
            for (Row row : dataSet) {
                Long materialId = row.getLong("billentry.materialmasterid");
                Long entryId = row.getLong("billentry.id");
                // The set drops duplicate entry IDs within a material.
                groupedEntryIdMap.computeIfAbsent(materialId, k -> new HashSet<Long>()).add(entryId);
            }
        }
        List<List<Long>> groupList = new ArrayList<>(16);
        // The parameter is reused as the accumulator for merged small groups.
        entryIds = new ArrayList<>(16);
        //按物料ID分组，达到批次大小的单独划分一组，其余合并至达到批次大小
        for (Map.Entry<Long, Set<Long>> idEntry : groupedEntryIdMap.entrySet()) {
            // Example with batchSize 1000: material A with 1500 entries becomes its own group. B
            // with 600 and C with 500 merge into one group of 1100, and any rest forms the last
            // group. Group order follows HashMap iteration.
            if (idEntry.getValue().size() >= batchSize) {
                groupList.add(new ArrayList<>(idEntry.getValue()));
                continue;
            }
            entryIds.addAll(idEntry.getValue());
            if (entryIds.size() >= batchSize) {
                groupList.add(entryIds);
                entryIds = new ArrayList<>(16);
            }
        }
        if (!entryIds.isEmpty()) {
            groupList.add(entryIds);
        }
        return groupList;
    }

    /**
     * Runs every preparation step recorded on this run's log and adds progress after each success.
     * Returns false when there are no entries or when a step fails.
     */
    private boolean prepareExecute() {
        String selector = "id,entryentity.id,entryentity.calstep.implclass";
        DynamicObjectCollection entries = QueryServiceHelper.query(BalanceInvLogConstants.ENTITY_NUM, selector,new QFilter("id", "=", calLogId).toArray());
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        // Integer share of 10 progress points per step; for example, 3 steps give 3 each.
        int rate = 10 / entries.size();
        for (DynamicObject entry : entries) {
            StepResult stepResult = executeStep(entry);
            //操作失败，不再继续执行，并将状态更改为失败,操作结束
            if (!stepResult.isSuccess()) {
                // Only STEP_RESULT_B marks the run as failed. Other failures return false and
                // leave the status as it was.
                if (BalanceInvLogConstants.STEP_RESULT_B.equals(stepResult.getStepResult())) {
                    BalanceInvLogUtils.setBalanceInvStatus(calculateNum, BalanceInvLogConstants.STATUS_FAIL);
                }
                return false;
            }
            BalanceInvLogUtils.updateBalanceLogRate(entry.getLong("id"), rate);
        }
        return true;
    }

    /**
     * 执行步骤，并将结果写入日志分录
     *
     * @param entry
     * @return
     */
    private StepResult executeStep(DynamicObject entry) {
        String implClass = entry.getString("entryentity.calstep.implclass");
        // The step class is created by name from the step record and must implement
        // IBalanceInventoryStep; execute takes no arguments.
        IBalanceInventoryStep step = (IBalanceInventoryStep) TypesContainer.createInstance(implClass);
        StepResult stepResult = step.execute();
        // The result is written to the step's log entry before it is returned, so failed steps are
        // recorded too.
        BalanceInvLogUtils.updateBalanceInvEntryLog(stepResult, entry.getLong("entryentity.id"));
        return stepResult;
    }

    /**
     * 构建运算日志
     * 逻辑：
     * 1.初始化时构建批次计划日志，并返回日志ID
     * 2.获取步骤信息,初始化计划日志分录
     *
     * @return 日志ID
     */
    private Long buildBalanceInvLog() {
        //创建运算日志
        DynamicObject calcLogInfo = BusinessDataServiceHelper.newDynamicObject(BalanceInvLogConstants.ENTITY_NUM);
        //计划日志头
        calcLogInfo.set(BalanceInvLogConstants.BALANCE_ORG, balanceOrgId);
        calcLogInfo.set(BalanceInvLogConstants.SCHEME, balanceInvSchemeId);
        calcLogInfo.set(BalanceInvLogConstants.CAL_NUM, calculateNum);
        // A new log header starts with status STEP_RESULT_A.
        calcLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STEP_RESULT_A);
        calcLogInfo.set(BalanceInvLogConstants.START_TIME, TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        calcLogInfo.set(BalanceInvLogConstants.EXECUTOR, requestContext.getCurrUserId());
        String loginIP = requestContext.getLoginIP();
        // Cuts the login IP to 50 characters; an empty or null IP is stored as it is.
        if (!StringUtils.isEmpty(loginIP) && loginIP.length() > 50) {
            loginIP = loginIP.substring(0, 50);
        }
        calcLogInfo.set(BalanceInvLogConstants.EXECUTE_IP, loginIP);
        //创建运算日志步骤分录
        QFilter filter = new QFilter("calctype", "=", TYPE_PREPARE);
        // Preparation steps (type B) are sorted by step, and their entries get seq 1..n in that
        // order.
        DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(),
                IM_BALANCEINV_STEP, "id,step,name,implclass", filter.toArray(), "step");
        DynamicObjectCollection logEntries = calcLogInfo.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
        for (DynamicObject stepInfo : stepCol) {
            Long stepId = stepInfo.getLong("id");
            DynamicObject logEntry = logEntries.addNew();
            logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
            logEntry.set("seq", logEntries.size());
        }
        Object[] logArr = SaveServiceHelper.save(new DynamicObject[]{calcLogInfo});
        // Returns the ID given to the saved log header; prepareExecute and addBatchLog later load
        // entries by this ID.
        return ((DynamicObject) logArr[0]).getLong("id");
    }

    /**
     * 执行后清空
     */
    private void clear() {
        DistributeSessionlessCache sessionLessCache = BalanceInvExecuteHelper.getDistributeSessionlessCache();
        sessionLessCache.remove(calculateNum);
        // Removes the batch counter key built from the calculation number; the keys written by
        // cacheBatchParam are not among those removed.
        sessionLessCache.remove(calculateNum + "balanceinvbatchnum");
    }

    /**
     * 创建并初始化运算上下文
     *
     * @return 运算上下文
     */
    private BalanceInvContext buildContext() {
        // Fills the context from fields, so it reflects the values set by the latest execute call.
        BalanceInvContext ctx = BalanceInvContext.get();
        ctx.setEntryIds(requireEntryIds);
        ctx.setSchemeId(balanceInvSchemeId);
        ctx.setBalanceOrgId(balanceOrgId);
        ctx.setCalcNum(calculateNum);
        return ctx;
    }


    private DLock getMutexDLock() {
        StringBuilder lockDescription = new StringBuilder();
        String balanceInvMsg = ResManager.loadKDString("平衡利库", "BalanceInvStepExecutor_0",
            "scmc-im-business", new Object[0]);
        lockDescription.append(balanceInvMsg);
        lockDescription.append("-").append(balanceOrgId);
        // One lock per balance org, so runs for the same org share a lock key.
        DLock lock = DLock.create("balnaceinv-" + balanceOrgId, lockDescription.toString());
        return lock;
    }

    /**
     * 执行一个批次
     * 逻辑：
     * 1.读取批次步骤日志分录
     * 2.依次执行步骤
     *
     * @param param 批次参数
     */
    public void executeOneBatch(Map<String, Object> param) {
        //构建批次运算上下文
        BalanceInvContext ctx = buildBatchContext(param);
        try {
            // logentryids comes from addBatchLog for this batch; the query below loads only those
            // entries.
            List<Long> logEntryIds = (List<Long>) param.get("logentryids");
            String selector = "id,entryentity.id,entryentity.calstep.implclass";
            QFilter filter = new QFilter("entryentity.id", "in", logEntryIds);
            // Sorted by the step's order, so a batch runs its calculation steps in the same order
            // as addBatchLog created them.
            DynamicObjectCollection entries = QueryServiceHelper.query(BalanceInvLogConstants.ENTITY_NUM, selector, filter.toArray(), "entryentity.calstep.step");
            int batchRate= (Integer) param.get("rate");
            // Per-step progress share. For example, a batch share of 29 across 4 steps gives 7
            // each.
            int rate = (batchRate / entries.size()) ;
            for (DynamicObject entry : entries) {
                StepResult stepResult = executeStep(entry);
                //操作失败，不再继续执行，并将状态更改为失败,操作结束
                if (!stepResult.isSuccess()) {
                    // Any failed step marks the whole run as failed, which makes waitForEnd stop
                    // polling.
                    BalanceInvLogUtils.setBalanceInvStatus(ctx.getCalcNum(), BalanceInvLogConstants.STATUS_FAIL);
                    return;
                }
                BalanceInvLogUtils.updateBalanceLogRate(entry.getLong("id"), rate);
            }
        } finally {
            // The context is released even when a step throws.
            ctx.release();
        }
    }

    /**
     * Rebuilds a context from a cached batch map, loading the scheme and the demand material IDs
     * so each batch runs on its own context.
     */
    private BalanceInvContext buildBatchContext(Map<String, Object> param) {
        BalanceInvContext ctx = BalanceInvContext.get();
        //平衡组织
        ctx.setBalanceOrgId(Long.parseLong(param.get("balanceorgid").toString()));
        //方案
        Long schemeId = Long.parseLong(param.get("balanceinvschemeid").toString());
        // The org and scheme are parsed from their string form, so either Integer or Long values
        // from the map parse correctly.
        ctx.setSchemeId(schemeId);
        //平衡利库方案
        DynamicObject balanceSchemeInfo = BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId);
        BalanceInventoryScheme balanceInventoryScheme = new BalanceInventoryScheme(balanceSchemeInfo);
        ctx.setScheme(balanceInventoryScheme);
        //实体
        List<Long> entryIds = (List<Long>) param.get("entryids");
        ctx.setEntryIds(entryIds);
        //编号
        ctx.setCalcNum((String) param.get("calculatenum"));
        //调试模式
        ctx.setDebugMode((Boolean) param.get("debugmode"));
        //匹配分录明细
        ctx.setMatchDetailId((Long) param.get("matchdetailid"));
        //获取物料ID集合
        Set<Long> materialIdSet=BalanceInvExecuteHelper.getDemandMaterialIdSet("pm_requirapplybill", balanceInventoryScheme, entryIds);
        // The material IDs are worked out from the batch's entries on pm_requirapplybill under the
        // loaded scheme.
        ctx.setMaterialIdSet(materialIdSet);
        return ctx;
    }


}
