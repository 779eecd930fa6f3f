/*
 * Consumes balance-recalculation queue messages. Each message carries a task id in JSON; the
 * matching im_bal_recal_log record is loaded, and either UpdateByOrg or UpdateByBatchId is built
 * from its fields and run. BalReCalCache holds a per-task running flag, so a message for a task
 * already flagged running is acknowledged and dropped. The outcome is written back onto the same
 * log record: status, error text, success count, start time and elapsed milliseconds. If any
 * exception is thrown, a failure record is saved instead.
 */
package kd.scmc.im.business.balance.recal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.util.ExceptionUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额重算，MQ消费者
 **/

public class BalReCalConsumer implements MessageConsumer {
    private static final Log LOG = LogFactory.getLog(BalReCalConsumer.class);

    /**
     * The finally block acknowledges the message on every path, including failures, so one message
     * leads to at most one attempt from this consumer. A resent message is acknowledged without
     * any processing.
     */
    @Override
    public void onMessage(Object o, String msgId, boolean resend, MessageAcker messageAcker) {
        // 消息重投，不消费
        if (resend) {
            messageAcker.ack(msgId);
            return;
        }

        // Declared outside the try so the catch and finally blocks can reuse whatever was loaded
        // before a failure.
        JSONObject p = null;
        DynamicObject task = null;
        DataSet idData = null;

        // Taken before any work so msgusertime covers loading, recalculation and preparation. For
        // example, a start at 0 ms and reaching the elapsed-time line at 2500 ms stores 2500.
        Date now = new Date();
        Long taskId = null;
        // Becomes true only after this consumer sets the running flag itself, so the finally block
        // clears the flag only for a task it claimed, never for one that was already running.
        boolean ownsRunning = false;
        try {
            // The payload must be a JSON string holding a taskid field. A non-string payload fails
            // the cast and ends in the catch block with a new error record.
            p = JSON.parseObject((String) o);
            taskId = p.getLong("taskid");
            // For a task already flagged running, ownsRunning stays false, so that task's flag and
            // progress are left untouched.
            if (BalReCalCache.isRunning(taskId)) {
                messageAcker.ack(msgId);
                return;
            }

            BalReCalCache.setRunning(taskId);
            ownsRunning = true;

            // 取出任务
            task = BusinessDataServiceHelper.loadSingle(taskId, "im_bal_recal_log");
            if (task == null) {
                throw new KDBizException(ResManager.loadKDString(
                    "任务（id:{0}）不存在。", "IM-E-447081", "scmc-im-business", taskId));
            }

            // 更新逻辑
            AbstractReCalComsumer cal = null;
            String bal = task.getString("bal");
            String ruleId = task.getString("rule");
            // A non-blank bal takes precedence over rule, so a task with both set is recalculated
            // by organization only.
            if (StringUtils.isNotBlank(bal)) {
                // 按组织更新
                Date start = task.getDate("start");
                Long orgId = task.getDynamicObject("org").getLong("id");
                cal = new UpdateByOrg(taskId, start, bal, orgId);
            } else if (StringUtils.isNotBlank(ruleId)) {
                // 按批次号更新
                String billName = task.getString("billname");
                String fsStr = task.getString("billfs");
                cal = new UpdateByBatchId(taskId, billName, ruleId, fsStr);
            } else {
                throw new KDBizException(ResManager.loadKDString(
                    "任务消息记录有误：余额表和规则同时为空。", "IM-E-773317", "scmc-im-business"));
            }
            cal.doUpdate();

            task.set("msgid", msgId);

            StringBuilder errorMsg = cal.getErrorMsg();
            // The recalculation reports problems through its error text rather than by throwing.
            // Any non-empty text sets status B with that text, while the success count is still
            // saved.
            if (errorMsg.length() > 0) {
                task.set("status", "B");
                task.set("errormsg_tag", errorMsg.toString());
            } else {
                task.set("status", "A");
                task.set("errormsg_tag", null);
            }
            task.set("truecount", cal.getSuccesCount());
            task.set("msgstart", now);
            task.set("msgusertime", System.currentTimeMillis() - now.getTime());

            SaveServiceHelper.save(new DynamicObject[] {task});

            messageAcker.ack(msgId);
        }
        // 捕获所有异常，记录失败信息
        catch (Exception e) {
            // The nested try keeps a failure while saving the error record from escaping the
            // catch. The finally block then still clears the flag and acknowledges the message.
            try {
                if (task == null) {
                    // When the failure happened before the task loaded (bad payload or unknown
                    // id), a fresh log record marked taskno "error" is created so the failure is
                    // still stored.
                    task = BusinessDataServiceHelper.newDynamicObject("im_bal_recal_log");
                    task.set("taskno", "error");
                }
                task.set("status", "B");
                task.set("errormsg_tag", ExceptionUtil.parseMsg(e, 1600));
                task.set("msgid", msgId);
                task.set("msgstart", now);
                task.set("msgusertime", System.currentTimeMillis() - now.getTime());

                SaveServiceHelper.save(new DynamicObject[] {task});
            } catch (Exception ev) {
                LOG.error("余额重算异常，插入失败消息异常", e);
            }
        } finally {
            if (idData != null) {
                idData.close();
            }
            // 应答
            if (ownsRunning) {
                BalReCalCache.removeRunning(taskId);
                BalReCalCache.clearTaskPercent(taskId);
            }
            messageAcker.ack(msgId);
        }
    }

}
