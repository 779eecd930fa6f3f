// Stand-in for the host platform's MQConfig: an app's declaration of its queues and consumers, as
// XML (root/region/queue/consumer). The host finds these through java.util.ServiceLoader.
package kd.bos.mq.support.partition;

public interface MQConfig {
	String generateConfig();
}
