/*
 * Produces an exception message cut to maxLength; for example, a 300-character message with
 * maxLength 255 keeps its first 255 characters.
 */
package kd.scmc.im.business.util;

/**
 * 异常信息处理
 */
public class ExceptionUtil {
	/**
	 * 异常信息（无信息时取异常类名），超长截断到 maxLength
	 */
	public static String parseMsg(Exception e, int maxLength) {
		String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		return msg.length() > maxLength ? msg.substring(0, maxLength) : msg;
	}
}
