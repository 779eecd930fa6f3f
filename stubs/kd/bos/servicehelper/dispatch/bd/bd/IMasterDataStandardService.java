// Stand-in for the master-data service of the maker's base-data app, reached through
// DispatchServiceHelper: for each org, the asked master-data ids that the org may use (rows of the
// entity that are enabled and created by that org or shared, createorg 0).
package kd.bos.servicehelper.dispatch.bd.bd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class IMasterDataStandardService {
	public Map<Long, Set<Long>> checkAvailableMasterData(String entityName, Map<Long, Set<Long>> orgToIds) {
		Map<Long, Set<Long>> available = new HashMap<>();
		for (Map.Entry<Long, Set<Long>> entry : orgToIds.entrySet()) {
			QFilter filter = new QFilter("id", "in", entry.getValue()).and("enable", "=", "1")
					.and(BaseDataServiceHelper.getBaseDataFilter(entityName, entry.getKey()));
			Set<Long> ids = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filter.toArray())) {
				ids.add(row.getLong("id"));
			}
			available.put(entry.getKey(), ids);
		}
		return available;
	}
}
