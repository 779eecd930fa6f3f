// Stand-in for the host platform's ExceptionUtils (util).
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
	/** The stack trace of the exception as text. */
	public static String getExceptionStackTraceMessage(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
