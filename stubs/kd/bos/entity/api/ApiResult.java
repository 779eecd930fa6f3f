// Stand-in for the host platform's ApiResult: the outcome an open-API service hands back
// (success flag, message, error code). A new result is a success.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success = true;
	private String message;
	private String errorCode;

	public static ApiResult fail(String message, String errorCode) {
		ApiResult result = new ApiResult();
		result.success = false;
		result.message = message;
		result.errorCode = errorCode;
		return result;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
