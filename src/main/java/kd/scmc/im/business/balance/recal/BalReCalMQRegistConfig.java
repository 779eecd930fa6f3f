/*
 * Supplies the MQ partition configuration as an XML string declaring balrecal_queue for app im,
 * consumed by BalReCalConsumer with concurrency 6.
 */
package kd.scmc.im.business.balance.recal;

import kd.bos.mq.support.partition.MQConfig;

public class BalReCalMQRegistConfig implements MQConfig {
	@Override
	public String generateConfig() {
		// Registers the balance-recalculation queue under the "scmc" region.
		String xml = "<root>\n" +
				"    <region name=\"scmc\">\n" +
				"        <queue name=\"balrecal_queue\" appid=\"im\">\n" +
				"            <consumer class=\"kd.scmc.im.business.balance.recal.BalReCalConsumer\" concurrency=\"6\"></consumer>\n" +
				"        </queue>\n" +
				"    </region>\n" +
				"</root>";
		return xml;
	}
}
