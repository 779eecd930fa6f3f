// Stand-in for the host platform's SaveServiceHelper: writes objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
	/** Returns the saved objects, their ids given. */
	public static Object[] save(DynamicObject[] dataEntities) {
		MemoryStore.save(dataEntities);
		return dataEntities;
	}

	/** The save operation: see OperationServiceHelper. */
	public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber,
			DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
	}

	/** Saves objects of one type (the stand-in store reads the type from each object). */
	public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
		DynamicObject[] objs = new DynamicObject[dataEntities.length];
		System.arraycopy(dataEntities, 0, objs, 0, objs.length);
		return MemoryStore.save(objs);
	}

	public static void update(DynamicObject dataEntity) {
		MemoryStore.save(new DynamicObject[] {dataEntity});
	}

	public static void update(DynamicObject[] dataEntities) {
		MemoryStore.save(dataEntities);
	}
}
