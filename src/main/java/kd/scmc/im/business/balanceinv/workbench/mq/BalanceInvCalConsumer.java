/*
 * Runs one balance recalculation batch for each queue message. The message body is a cache key,
 * and the entry it names in the distributed sessionless cache holds the batch parameters as JSON.
 * After executeOneBatch, the finally block always removes that entry, lowers the running batch
 * count for the "calculatenum" value and acknowledges the message.
 */
package kd.scmc.im.business.balanceinv.workbench.mq;

import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvWorkBenchExecutor;

/**
 * 在线重算动态平衡
 *
 */
public class BalanceInvCalConsumer implements MessageConsumer{

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		String batchKey =(String) message;
		DistributeSessionlessCache sessionLessCache= BalanceInvExecuteHelper.getDistributeSessionlessCache();
		Map<String,Object> param = SerializationUtils.fromJsonString((String) sessionLessCache.get(batchKey),Map.class);
		sessionLessCache.remove(batchKey);
		String calcNum = (String) param.get("calculatenum");
		
		try{
			BalanceInvWorkBenchExecutor executor=new BalanceInvWorkBenchExecutor();
			executor.executeOneBatch(param);
		}finally {
		    sessionLessCache.remove(batchKey);
		    BalanceInvLogUtils.decreaseRunningBatchNum(calcNum);
            acker.ack(messageId);
		}
	}

}
