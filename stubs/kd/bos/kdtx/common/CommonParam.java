// Stand-in for the host platform's CommonParam: the named arguments of a distributed-transaction
// service call.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
