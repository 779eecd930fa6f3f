// Stand-in for the host platform's KDException: the base runtime exception of the host.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private ErrorCode errorCode;

	public KDException(String message) {
		super(message);
	}

	public KDException(Throwable cause, String message) {
		super(message + ": " + cause.getMessage(), cause);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(args != null && args.length > 0 ? String.format(errorCode.getMessage(), args) : errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
