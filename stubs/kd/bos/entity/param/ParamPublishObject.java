// Stand-in for the host platform's ParamPublishObject: the published parameter object of an app.
// In the stand-in its id is the app id under which the app's parameters are stored.
package kd.bos.entity.param;

public class ParamPublishObject {
	private final String id;

	public ParamPublishObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
