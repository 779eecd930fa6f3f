// Stand-in for the host platform's FormConfig: the form's entity and the number of its app.
package kd.bos.form;

public class FormConfig {
	private final String entityTypeId;
	private final String appId;

	public FormConfig(String entityTypeId, String appId) {
		this.entityTypeId = entityTypeId;
		this.appId = appId;
	}

	private kd.bos.dataentity.entity.LocaleString height;

	/** The width the form opens with; the stand-in keeps only the height. */
	public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
	}

	/** The height the form opens with (e.g. "90%"). */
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
