// Stand-in for the host platform's AppMetadataCache: app metadata read from the store (bos_app, by
// id or number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
	/** The app; null when there is none. */
	public static AppInfo getAppInfo(String appId) {
		QFilter filter = new QFilter("id", "=", appId).or("number", "=", appId);
		DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_app", null, filter.toArray());
		return app == null ? null : new AppInfo(app);
	}

	/** The menu nodes of the app (its "menus" entry rows: id, formid); empty when there is none. */
	public static java.util.List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
		java.util.List<AppMenuInfo> menus = new java.util.ArrayList<>();
		QFilter filter = new QFilter("id", "=", appId).or("number", "=", appId);
		for (DynamicObject menu : kd.bos.servicehelper.QueryServiceHelper.query("bos_app", "menus.id id,menus.formid formid",
				filter.toArray())) {
			if (menu.getString("id") != null) {
				menus.add(new AppMenuInfo(menu.getString("id"), menu.getString("formid")));
			}
		}
		return menus;
	}
}
