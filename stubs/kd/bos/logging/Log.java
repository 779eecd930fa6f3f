// Stand-in for the host platform's Log.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void warn(String msg);

	void error(String msg, Throwable e);

	void error(Throwable e);

	/** Debug output; the stand-in's LogFactory writes it at java.util.logging level FINE. */
	default void debug(String msg) {
	}

	default void warn(Throwable e) {
		warn(String.valueOf(e));
	}

	/** "{}" in msg is replaced by the next argument. */
	default void info(String msg, Object... args) {
		String s = msg;
		for (Object arg : args) {
			s = s.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
		}
		info(s);
	}
}
