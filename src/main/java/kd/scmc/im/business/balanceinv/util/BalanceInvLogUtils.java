/*
 * Records balance-inventory progress in two stores: the log tables, written with SQL on the scm
 * route, and the distributed sessionless cache. In the cache, the key calcNum alone holds the run
 * status, and calcNum plus RUNBATCHNUM holds the remaining batch count as a string.
 * initRunningBatchNum sets that count, decreaseRunningBatchNum lowers it under a lock, and
 * getRunningBatchNum reads it. processBalanceLog reads the status to finish the log row, and
 * setBalanceInvStatus writes it.
 */
package kd.scmc.im.business.balanceinv.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;

public class BalanceInvLogUtils {

    /**
     * Suffix appended to the calculation number; for example, "C001" gives the count key
     * "C001balanceinvbatchnum", which keeps the count apart from the status stored under "C001".
     */
    public static final String RUNBATCHNUM = "balanceinvbatchnum";// 缓存运行批次数标记

    /**
     * 更新平衡库存计算步骤日志
     * 
     * @param stepResult 平衡库存步骤结果
     * @param logEntryId 行标识
     */
    public static void updateBalanceInvEntryLog(StepResult stepResult, long logEntryId) {
        String updateSql =
                "UPDATE T_IM_BALANCEINVLOGENTRY SET FPROCESSDATA = ?, FSTEPTIMESPAN = ?, FSTEPRESULT = ?, "
                        + "FDETAILMSG = ?, FDETAILMSG_TAG = ? WHERE FENTRYID = ?";
        List<Object> paramList = new ArrayList<>();
        // processData is written as a string.
        paramList.add(stepResult.getProcessData() + "");
        paramList.add(stepResult.getTimeSpan());
        paramList.add(stepResult.getStepResult());
        String detailMsg = stepResult.getDetailMsg();
        // FDETAILMSG receives at most the first 50 characters, and FDETAILMSG_TAG receives the
        // full text. A 120-character message stores 50 and 120 characters, while a blank or
        // shorter message is stored unchanged in both.
        paramList.add(StringUtils.isNotBlank(detailMsg) && detailMsg.length() > 50
                ? detailMsg.substring(0, 50)
                : detailMsg);
        paramList.add(detailMsg);
        paramList.add(logEntryId);
        DB.execute(DBRoute.of("scm"), updateSql, paramList.toArray());
    }

    /**
     * 更新平衡库存日志的处理百分比
     * 
     * @param logId 平衡库存日志标识
     * @param rate 增加的百分比
     */
    public static void updateBalanceLogRate(long logId, int rate) {
        String updateSql =
                "UPDATE T_IM_BALANCEINVLOG SET FPROCESSRATE = FPROCESSRATE + ? WHERE FID = ?";
        List<Object> paramList = new ArrayList<>();
        paramList.add(rate);
        paramList.add(logId);
        DB.execute(DBRoute.of("scm"), updateSql, paramList.toArray());
    }


    /**
     * 平衡库存计算日志处理
     * 
     * @param logId 平衡库存日志标识
     * @param calcNum 计算编号
     */
    public static void processBalanceLog(long logId, String calcNum) {
        // 1、更新日志
        DynamicObject logInfo = BusinessDataServiceHelper.loadSingle(logId,
                BalanceInvLogConstants.ENTITY_NUM,
                "starttime,endtime,timespan,status,processrate");
        // A missing cache status is recorded as user stop, and a status still marked running is
        // recorded as failure; any other status is kept.
        String status = getBalanceInvStatus(calcNum);
        if (StringUtils.isBlank(status)) {
            status = BalanceInvLogConstants.STATUS_USER_STOP;
        } else if (BalanceInvLogConstants.STATUS_RUNNING.equals(status)) {
            status = BalanceInvLogConstants.STATUS_FAIL;
        }
        logInfo.set(BalanceInvLogConstants.STATUS, status);
        // Only success forces the rate to 100; every other outcome deletes all match details saved
        // under this calculation number.
        if (BalanceInvLogConstants.STATUS_SUCCESS.equals(status)) {
            logInfo.set(BalanceInvLogConstants.PROCESS_RATE, 100);
        } else {
            QFilter qFilter = new QFilter("calculatenum", "=", calcNum);
            DeleteServiceHelper.delete("im_balanceinv_matchdetail", qFilter.toArray());
        }
        long startTime = logInfo.getDate(BalanceInvLogConstants.START_TIME).getTime();
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds are converted to minutes with 4 decimals, rounding up: 90000 ms
        // gives 1.5000, and 1 ms gives 0.0001.
        String timeSpan = new BigDecimal(String.valueOf(endTime - startTime))
                .divide(new BigDecimal("60000"), 4, RoundingMode.UP).toPlainString();// 耗时分钟
        logInfo.set(BalanceInvLogConstants.TIME_SPAN, timeSpan);
        logInfo.set(BalanceInvLogConstants.END_TIME, endTime);
        SaveServiceHelper.update(logInfo);
    }

    /**
     * 设置计算编号的总批次数
     * 
     * @param calcNum 计算编号
     * @param batchNum 计算批次数
     */
    public static void initRunningBatchNum(String calcNum, int batchNum) {
        DistributeSessionlessCache sessionLessCache =
                BalanceInvExecuteHelper.getDistributeSessionlessCache();
        // Overwrites any earlier count for this calculation number; the value is stored as a
        // string.
        sessionLessCache.put(calcNum + RUNBATCHNUM, batchNum + "");
    }

    /**
     * 扣减计算编号的运行批次数
     * 
     * @param calcNum 计算编号
     */
    public static void decreaseRunningBatchNum(String calcNum) {
        DistributeSessionlessCache sessionLessCache =
                BalanceInvExecuteHelper.getDistributeSessionlessCache();
        // The lock named by calcNum serializes the read-modify-write across nodes, and
        // try-with-resources closes it on every exit, including the early return.
        try (DLock dLock = DLock.create(calcNum)) {
            dLock.lock();
            String runNumber = (String) sessionLessCache.get(calcNum + RUNBATCHNUM);
            // A missing count leaves the cache unchanged.
            if (StringUtils.isBlank(runNumber)) {
                return;
            }
            int runningCount = Integer.parseInt(runNumber) - 1;
            sessionLessCache.put(calcNum + RUNBATCHNUM, runningCount + "");
        }
    }

    /**
     * 查询计算编号剩余批次数
     * 
     * @param calcNum 计算编号
     * @return runNum
     */
    public static int getRunningBatchNum(String calcNum) {
        DistributeSessionlessCache sessionLessCache =
                BalanceInvExecuteHelper.getDistributeSessionlessCache();
        String runNum = (String) sessionLessCache.get(calcNum + RUNBATCHNUM);
        // A missing count reads as 0.
        if (StringUtils.isBlank(runNum)) {
            return 0;
        }
        return Integer.parseInt(runNum);
    }

    /**
     * 获取计算编号运行状态
     * 
     * @param calcNum 计算编号
     * @return status 平衡库存计算状态
     */
    public static String getBalanceInvStatus(String calcNum) {
        DistributeSessionlessCache sessionLessCache =
                BalanceInvExecuteHelper.getDistributeSessionlessCache();
        // The status key is the bare calculation number, with no suffix.
        return (String) sessionLessCache.get(calcNum);
    }

    /**
     * 设置计算编号运行状态
     * 
     * @param calcNum 计算编号
     * @param status 平衡库存计算状态
     */
    public static void setBalanceInvStatus(String calcNum, String status) {
        DistributeSessionlessCache sessionLessCache =
                BalanceInvExecuteHelper.getDistributeSessionlessCache();
        sessionLessCache.put(calcNum, status);
    }

}
