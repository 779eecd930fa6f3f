// Stand-in for the host platform's ControlAp: the design-time appearance of a form control.
package kd.bos.metadata.form;

public class ControlAp<T> {
	private final String key;

	public ControlAp(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
