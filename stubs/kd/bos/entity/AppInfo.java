// Stand-in for the host platform's AppInfo: one app of the platform (host data: entity bos_app,
// with the cloud it belongs to as basedata "cloud").
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class AppInfo {
	private final DynamicObject app;

	public AppInfo(DynamicObject app) {
		this.app = app;
	}

	public String getCloudNum() {
		return app.getString("cloud.number");
	}

	public kd.bos.dataentity.entity.LocaleString getName() {
		return new kd.bos.dataentity.entity.LocaleString(app.getString("name"));
	}

	/** The number of the app's home form. */
	public String getHomeNum() {
		return app.getString("homenum");
	}

	public String getImage() {
		return app.getString("image");
	}
}
