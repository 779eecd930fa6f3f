// Stand-in for the host platform's TX: opens a transaction scope; the work runs in the caller's
// try block.
package kd.bos.db.tx;

public class TX {
	public static TXHandle required(String name) {
		return required();
	}

	public static TXHandle required() {
		return new TXHandle();
	}

	/** A scope of its own, apart from the caller's transaction. */
	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle requiresNew(String name) {
		return requiresNew();
	}
}
