// Stand-in for the host platform's IAssistantDataService: the filter on the assistant data
// (bos_assistantdata_detail) of one group that an org may use: rows of the group created by that
// org or shared to all (createorg empty).
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public class IAssistantDataService {
	public QFilter getAssistantDataFilter(long groupId, Long orgId) {
		QFilter filter = new QFilter("group", "=", groupId);
		filter.and(new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg")));
		return filter;
	}
}
