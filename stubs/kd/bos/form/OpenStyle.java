// Stand-in for the host platform's OpenStyle: show type and target container of a form to open
// (the stand-in keeps the show type).
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private ShowType showType = ShowType.Default;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** The container to open in; the stand-in does not place forms. */
	public void setTargetKey(String targetKey) {
	}
}
