// Stand-in for the host platform's ErrorCode: a code and a message (the stand-in keeps the message).
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
