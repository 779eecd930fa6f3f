// Stand-in for the host platform's MQFactory. The consumers are declared by the apps' MQConfig
// classes, found through java.util.ServiceLoader; a published message is handed at once, on the
// publishing thread, to a new instance of the consumer declared for its region and queue.
package kd.bos.mq;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.MQConfig;

public class MQFactory {
	private static final Log LOG = LogFactory.getLog(MQFactory.class);
	private static final MQFactory INSTANCE = new MQFactory();
	private Map<String, String> consumers;

	public static MQFactory get() {
		return INSTANCE;
	}

	private synchronized Map<String, String> consumers() {
		if (consumers == null) {
			consumers = new HashMap<>();
			for (MQConfig config : ServiceLoader.load(MQConfig.class)) {
				try {
					Document doc = DocumentHelper.parseText(config.generateConfig());
					for (Element region : doc.getRootElement().elements("region")) {
						for (Element queue : region.elements("queue")) {
							for (Element consumer : queue.elements("consumer")) {
								consumers.put(region.attributeValue("name") + "/" + queue.attributeValue("name"),
										consumer.attributeValue("class"));
							}
						}
					}
				} catch (DocumentException e) {
					throw new KDException(e, "bad MQ config " + config.getClass().getName());
				}
			}
		}
		return consumers;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		String consumerClass = consumers().get(region + "/" + queue);
		if (consumerClass == null) {
			throw new KDException("no consumer is declared for queue " + region + "/" + queue);
		}
		return new MessagePublisher() {
			@Override
			public void publish(Object message) {
				// ack and discard are empty, so a consumer's answer changes nothing and a message
				// is never delivered again (resend is always false), whereas a message queue keeps
				// an unacknowledged message for redelivery.
				MessageAcker acker = new MessageAcker() {
					@Override
					public void ack(String messageId) {
					}

					@Override
					public void discard(String messageId) {
					}
				};
				try {
					MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor()
							.newInstance();
					consumer.onMessage(message, UUID.randomUUID().toString(), false, acker);
				} catch (ReflectiveOperationException e) {
					throw new KDException(e, "cannot create consumer " + consumerClass);
				} catch (RuntimeException e) {
					LOG.error("consumer " + consumerClass + " failed", e);
				}
			}

			@Override
			public void close() {
			}
		};
	}
}
