// Stand-in for the host platform's MutexHelper: the network mutex a form operation takes on a data
// object (entity, operation, object id), kept in an in-process table.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {
	private static final Set<String> HELD = new HashSet<>();

	/** Takes the mutex; false when it is held already. */
	public static synchronized boolean require(String entityKey, String operationKey, String objectId) {
		return HELD.add(entityKey + "/" + operationKey + "/" + objectId);
	}

	public static synchronized void release(String entityKey, String operationKey, String objectId) {
		HELD.remove(entityKey + "/" + operationKey + "/" + objectId);
	}
}
