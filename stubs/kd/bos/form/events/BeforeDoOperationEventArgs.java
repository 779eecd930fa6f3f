// Stand-in for the host platform's BeforeDoOperationEventArgs: an operation is about to run; the
// source is the operation (an EntityOperate for a bill operation).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}
}
