/*
 * Stores per-entry group-completion flags in a record entity, one record per entry id. It updates
 * existing records, creates the missing ones, and saves both in one call. A database parameter
 * tells whether this mode is on.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.helper.InvDbParamHelper;

/**
 * 业务成组记录：成组模式下，调入单分录的成组完成状态记录在库存的业务成组记录（im_bizgrouprecord）中，
 * 不再调用核算的成组服务
 */
public class BizGroupRecordHelper {

	private static final String BIZ_GROUP_RECORD = "im_bizgrouprecord";

	/**
	 * 是否启用业务成组模式（库存数据库参数 bizgroupmodel 开启）
	 */
	public static boolean isBizGroupModel() {
		return InvDbParamHelper.getInvDbParam("bizgroupmodel");
	}

	/**
	 * 记录单据分录的成组完成状态：trueEntryIds 已完成，falseEntryIds 未完成
	 */
	public static void setBizGroupCompleted(Set<Long> billIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
		// billIds is only checked for emptiness; records are keyed by entry id alone.
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		Map<Long, Boolean> completed = new HashMap<>(16);
		falseEntryIds.forEach(id -> completed.put(id, Boolean.FALSE));
		// True is applied after false, so an id found in both sets ends up completed.
		trueEntryIds.forEach(id -> completed.put(id, Boolean.TRUE));
		if (completed.isEmpty()) {
			return;
		}
		Map<Long, DynamicObject> records = new HashMap<>(completed.size());
		for (DynamicObject record : BusinessDataServiceHelper.load(BIZ_GROUP_RECORD, "entryid,completed",
				new QFilter("entryid", "in", new HashSet<>(completed.keySet())).toArray())) {
			records.put(record.getLong("entryid"), record);
		}
		for (Map.Entry<Long, Boolean> entry : completed.entrySet()) {
			// Ids with no existing record get a new one, so a record is saved for every id in
			// completed.
			DynamicObject record = records.computeIfAbsent(entry.getKey(), k -> {
				DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(BIZ_GROUP_RECORD);
				newRecord.set("entryid", k);
				return newRecord;
			});
			record.set("completed", entry.getValue());
		}
		// Updated and new records go to the database in one save call.
		SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
	}
}
