/*
 * Runs one balance-inventory calculation. It first fills the shared BalanceInvContext from the
 * arguments and the loaded log record. It then walks the log's entry rows in order, creating each
 * row's step class and running it. After each step the row's result and duration and the overall
 * progress rate are written back and the whole log is saved, so progress shows while the run
 * continues. A stop request is read from a distributed cache keyed by the calculation number, and
 * a missing key counts as a stop. The finally block unlocks the context's lock, drops the cache
 * key and releases the context whatever the outcome.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * <p>Title:BalanceInvStepExecutor.java</p>
 * <p>Description: 平衡利库步骤执行器
 */

public class BalanceInvStepExecutor {

    /**
     * 记录日志信息
     */
    private Log logger = LogFactory.getLog(BalanceInvStepExecutor.class);

    /**
     * 执行平衡利库
     */
    public void execute(String entityNum, Object[] entryIds, Long balanceOrgId, Long balanceLogId) {
        // 组装上下文
        List<Long> entryIdList = new ArrayList<>(entryIds.length);
        // Each element must be a Long; any other type fails the cast with ClassCastException
        // before the log is loaded.
        for (Object id : entryIds) {
            entryIdList.add((Long) id);
        }
        // Only these fields are loaded, so any log or entry field read or written below must be
        // listed here, including starttime, which the end-of-run duration needs.
        String selector = "balanceorg,calcnum,scheme,status,starttime,endtime,processrate,timespan,entryentity.calstep,entryentity.calstep.implclass,entryentity.processdata,entryentity.steptimespan,entryentity.stepresult,entryentity.detailmsg,entryentity.detailmsg_tag";
        DynamicObject balanceLogInfo = BusinessDataServiceHelper.loadSingle(balanceLogId, BalanceInvLogConstants.ENTITY_NUM, selector);
        BalanceInvContext ctx = BalanceInvContext.get();
        ctx.setEntryIds(entryIdList);
        ctx.setEntityNum(entityNum);
        // The scheme is optional; without it the context's scheme id is left unset.
        if (null != balanceLogInfo.getDynamicObject(BalanceInvLogConstants.SCHEME)) {
            ctx.setSchemeId(balanceLogInfo.getDynamicObject(BalanceInvLogConstants.SCHEME).getLong("id"));
        }
        ctx.setBalanceOrgId(balanceOrgId);
        String calNum = balanceLogInfo.getString(BalanceInvLogConstants.CAL_NUM);
        ctx.setCalcNum(calNum);

        logger.info("平衡利库运算开始，运算编码：" + calNum);

        // 加锁
        StringBuilder lockDescription = new StringBuilder();
        String balanceInvMsg = ResManager.loadKDString("平衡利库", "BalanceInvStepExecutor_0", "scmc-im-business");
        lockDescription.append(balanceInvMsg);
        lockDescription.append("-").append(balanceOrgId);
        // The lock key is the literal prefix plus the balance organization id, so there is one key
        // per organization; the lock is kept in the context and unlocked in the finally block.
        DLock lock = DLock.create("balnaceinv-" + balanceOrgId, lockDescription.toString());
        ctx.setLock(lock);

        // 状态定义
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("balanceInventory");
        // Starts as success and only changes when a step reports failure, or when a stop is seen
        // after the loop.
        String calStatus = BalanceInvLogConstants.STATUS_SUCCESS;
        try {
            int processRate = 0;
            DynamicObjectCollection logEntries = balanceLogInfo
                    .getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
            // 执行每一步操作；失败后只再执行最后一步
            for (int i = 0; i < logEntries.size(); i++) {
                // Once a step has failed, every later step is skipped except the last entry; with
                // five entries and a failure at the second, entries three and four are skipped and
                // entry five still runs.
                if (!BalanceInvLogConstants.STATUS_FAIL.equals(calStatus) || i >= logEntries.size() - 1) {
                    DynamicObject logEntry = logEntries.get(i);

                    long startTime = System.currentTimeMillis();
                    String status = getStatus(calNum);
                    StepResult stepResult = new StepResult();
                    // A stop request marks the step with result C without running it and without
                    // adding to the rate, but the last entry is executed even when stopped.
                    if (BalanceInvLogConstants.STATUS_USER_STOP.equals(status) && i < logEntries.size() - 1) {
                        stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_C);
                    } else {
                        // 执行运算步骤
                        stepResult = executeStep(logEntry);
                        // Each executed step adds 9 points, so 12 executed steps reach 108, which
                        // updateBalanceLog writes as 100.
                        processRate += 9;
                    }

                    // 记录步骤结果
                    long endTime = System.currentTimeMillis();
                    // Duration in minutes to four decimals, rounded up: 1000 ms gives 1000/60000 =
                    // 0.01666..., stored as "0.0167".
                    String stepTimeSpan = new BigDecimal(String.valueOf(endTime - startTime))
                            .divide(new BigDecimal("60000"), 4, RoundingMode.UP).toPlainString();
                    updateBalanceLog(balanceLogInfo, logEntry, stepResult, stepTimeSpan, processRate);

                    // A failure here is what limits the remaining iterations to the last entry.
                    if (!stepResult.isSuccess()) {
                        calStatus = BalanceInvLogConstants.STATUS_FAIL;
                    }
                }
            }
            // 运算结束 更新状态
            Date startTime = balanceLogInfo.getDate(BalanceInvLogConstants.START_TIME);
            Date endTime = TimeServiceHelper.now();
            balanceLogInfo.set(BalanceInvLogConstants.END_TIME, endTime);
            // The run's start time comes from the loaded log, so it must already be set; a null
            // start time throws here.
            String timeSpan = new BigDecimal(String.valueOf(endTime.getTime() - startTime.getTime()))
                    .divide(new BigDecimal("60000"), 4, RoundingMode.UP).toPlainString();
            balanceLogInfo.set(BalanceInvLogConstants.TIME_SPAN, timeSpan);
            // Checked again after the loop: a stop value or a missing cache entry overrides both
            // success and failure.
            String status = getStatus(calNum);
            if (BalanceInvLogConstants.STATUS_USER_STOP.equals(status)) {
                calStatus = BalanceInvLogConstants.STATUS_USER_STOP;
            }
            balanceLogInfo.set(BalanceInvLogConstants.STATUS, calStatus);
            // Only a fully successful run forces 100; a failed or stopped run keeps the
            // accumulated rate.
            if (BalanceInvLogConstants.STATUS_SUCCESS.equals(calStatus)) {
                processRate = 100;
            }
            balanceLogInfo.set(BalanceInvLogConstants.PROCESS_RATE, processRate);
            SaveServiceHelper.save(new DynamicObject[]{balanceLogInfo});
        } finally {
            // 解锁
            lock.unlock();
            sessionLessCache.remove(calNum);
            ctx.release();
        }
    }

    /**
     * 获取缓存中的状态
     *
     * @param calNum 运算编号
     */
    private String getStatus(String calNum) {
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("balanceInventory");
        // A missing cache value is treated as a user stop, so removing the key halts the
        // calculation just as storing the stop status does.
        return sessionLessCache.get(calNum) == null ? BalanceInvLogConstants.STATUS_USER_STOP
                : (String) sessionLessCache.get(calNum);
    }

    /**
     * 更新日志状态
     */
    private static void updateBalanceLog(DynamicObject balanceLogInfo, DynamicObject logEntry, StepResult stepResult,
                                         String stepTimeSpan, int processRate) {
        // Saves the whole log after every step, so each call persists the header rate and all
        // entry rows changed so far.
        logEntry.set(BalanceInvLogConstants.PROCESS_DATA, stepResult.getProcessData() + "");
        logEntry.set(BalanceInvLogConstants.STEP_TIME_SPAN, stepTimeSpan);
        logEntry.set(BalanceInvLogConstants.STEP_RESULT, stepResult.getStepResult());

        String detailMsg = stepResult.getDetailMsg();
        // An empty message leaves both message fields as they were; otherwise the display field
        // keeps at most 50 characters plus "..." (an 80-character message keeps its first 50) and
        // the tag field keeps the full text.
        if (!StringUtils.isEmpty(detailMsg)) {
            if (detailMsg.length() > 50) {
                logEntry.set(BalanceInvLogConstants.DETAIL_MSG, detailMsg.substring(0, 50) + "...");
            } else {
                logEntry.set(BalanceInvLogConstants.DETAIL_MSG, detailMsg);
            }
            logEntry.set(BalanceInvLogConstants.DETAIL_MSG_TAG, detailMsg);
        }
        // Caps only the value saved here; the caller's counter is unaffected.
        if (processRate > 100) {
            processRate = 100;
        }
        balanceLogInfo.set(BalanceInvLogConstants.PROCESS_RATE, processRate);
        SaveServiceHelper.save(new DynamicObject[]{balanceLogInfo});
    }

    /**
     * 执行单个步骤的操作
     */
    private StepResult executeStep(DynamicObject logEntry) {
        // 根据实现接口来执行对应的类
        StepResult stepResult = new StepResult();
        try {
            // Any failure from here on lands in the catch block: a missing step reference, an
            // unknown class name, a missing no-argument constructor or an exception inside the
            // step.
            String implClass = logEntry.getDynamicObject(BalanceInvLogConstants.CAL_STEP)
                    .getString("implclass");
            // The class is resolved by name at run time and must implement IBalanceInventoryStep
            // with an accessible no-argument constructor; a new instance is created for every step
            // run.
            Class<IBalanceInventoryStep> implClazz = TypesContainer.getOrRegister(implClass);
            IBalanceInventoryStep splitTaskExecutor = implClazz.newInstance();
            stepResult = splitTaskExecutor.execute();
        } catch (Throwable e) {
            // 出现未知异常
            logger.error(e);
            // Errors become a failed result with code B and a generic localized message, so
            // execute receives a failed result instead of an exception and the loop carries on.
            stepResult.setSuccess(false);
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
            stepResult.setDetailMsg(ResManager.loadKDString("出现未知错误，请与管理员联系。",
                    "BalanceInvStepExecutor_1", "scmc-im-business"));
        }
        return stepResult;
    }
}
