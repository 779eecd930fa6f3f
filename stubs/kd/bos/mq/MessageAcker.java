// Stand-in for the host platform's MessageAcker: the consumer's answer for one message.
package kd.bos.mq;

public interface MessageAcker {
	void ack(String messageId);

	void discard(String messageId);
}
