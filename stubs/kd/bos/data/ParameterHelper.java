// Stand-in for the host platform's ParameterHelper: the stored parameters of an app for several
// orgs (see ParameterReader), as rows with forgid and fdata.
package kd.bos.data;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterHelper {
	public static DynamicObjectCollection queryAllOrgParams(List<Long> orgIds, String orgViewType, Object paramId) {
		QFilter filter = new QFilter("appid", "=", paramId).and("viewtype", "=", orgViewType).and("orgid", "in", orgIds);
		return QueryServiceHelper.query("bos_sysparameter", "orgid as forgid, fdata", filter.toArray());
	}
}
