// Stand-in for the host platform's FormConfig: the form's entity and the number of its app.
package kd.bos.form;

public class FormConfig {
	private final String entityTypeId;
	private final String appId;

	public FormConfig(String entityTypeId, String appId) {
		this.entityTypeId = entityTypeId;
		this.appId = appId;
	}

	private kd.bos.dataentity.entity.LocaleString width;
	private kd.bos.dataentity.entity.LocaleString height;

	/** The size the form opens with (e.g. "90%"). */
	public kd.bos.dataentity.entity.LocaleString getWidth() {
		return width;
	}

	public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
		this.width = width;
	}

	public kd.bos.dataentity.entity.LocaleString getHeight() {
		return height;
	}

	public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
		this.height = height;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public String getAppId() {
		return appId;
	}
}
