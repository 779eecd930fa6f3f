// Stand-in for the host platform's DeleteServiceHelper: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {
	public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entityType, Object[] pks) {
		MemoryStore.delete(entityType.getName(), new QFilter[] {new QFilter("id", "in", pks)});
	}

	public static int delete(String entityName, QFilter[] filters) {
		return MemoryStore.delete(entityName, filters);
	}
}
