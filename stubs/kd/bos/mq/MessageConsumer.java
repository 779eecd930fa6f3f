// Stand-in for the host platform's MessageConsumer: consumes the messages of one queue.
package kd.bos.mq;

public interface MessageConsumer {
	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
