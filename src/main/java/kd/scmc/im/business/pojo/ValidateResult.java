/*
 * Records an import validation outcome; success is derived from whether an error message is
 * present.
 */
package kd.scmc.im.business.pojo;

import java.io.Serializable;

/**
 * 导入数据校验结果：未设置错误信息时校验通过
 */
public class ValidateResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 错误信息，null表示校验通过
	 */
	private String errMsg;

	/**
	 * 设置校验不通过及其错误信息
	 */
	public void setErrValResult(String errMsg) {
		// Passing null here marks the result as passed again.
		this.errMsg = errMsg;
	}

	public boolean isSuccess() {
		return errMsg == null;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
