// Stand-in for the host platform's ConfirmCallBackListener: which plug-in gets the answer of a
// confirm box, under which callback id (the stand-in's confirm boxes are not answered).
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
	private static final long serialVersionUID = 1L;

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
	}
}
