// Stand-in for the host platform's TXHandle: the scope of one transaction, opened by TX and
// closed by try-with-resources. The stand-in's SQL commits each statement at once, so there is
// nothing left to roll back when the work fails.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	/**
	 * Does nothing here, unlike the platform's handle, which marks its transaction to be rolled
	 * back when it closes.
	 */
	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
