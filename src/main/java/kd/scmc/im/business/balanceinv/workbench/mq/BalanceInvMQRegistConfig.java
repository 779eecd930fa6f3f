/*
 * Registers the queue kd.scmc.im.balanceinvcal_queue in region scmc for app im, with
 * BalanceInvCalConsumer as its consumer at a concurrency of 6.
 */
package kd.scmc.im.business.balanceinv.workbench.mq;

import kd.bos.mq.support.partition.MQConfig;

public class BalanceInvMQRegistConfig implements MQConfig{
	@Override
	public String generateConfig() {
		String xml="<root>\n" + 
				"    <region name=\"scmc\">\n" + 
				"        <queue name=\"kd.scmc.im.balanceinvcal_queue\" appid=\"im\">\n" + 
				"            <consumer class=\"kd.scmc.im.business.balanceinv.workbench.mq.BalanceInvCalConsumer\" concurrency=\"6\"></consumer>\n" + 
				"        </queue>\n" + 
				"    </region>\n" + 
				"</root>";
		return xml;
	}
}
