// Stand-in for the host platform's BizAppServiceHelp. Business apps are host data in the store:
// entity bos_devportal_bizapp (id, number, orgfunc).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
	/** The id of the app with this number; null when no such app is deployed. */
	public static String getAppIdByAppNumber(String appNumber) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
				new QFilter("number", "=", appNumber).toArray());
		return app == null ? null : app.getString("id");
	}
}
