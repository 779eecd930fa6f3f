// Stand-in for the reservation app's ReleaseHelper: releases reservation records, that is removes
// them from the store, whatever the state of the supply bill.
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ReleaseHelper {
	public static void rmReserveByRecordNotSup(List<DynamicObject> reserveRecords) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject record : reserveRecords) {
			ids.add(record.getPkValue());
		}
		MemoryStore.delete("msmod_reserve_record", new QFilter("id", "in", ids).toArray());
	}
}
