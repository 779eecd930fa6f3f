// Stand-in for the host platform's OpenStyle: show type and target container of a form to open.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private ShowType showType = ShowType.Default;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
