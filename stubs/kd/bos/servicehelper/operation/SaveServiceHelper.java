// Stand-in for the host platform's SaveServiceHelper: writes objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		return MemoryStore.save(dataEntities);
	}

	public static void update(DynamicObject[] dataEntities) {
		MemoryStore.save(dataEntities);
	}
}
