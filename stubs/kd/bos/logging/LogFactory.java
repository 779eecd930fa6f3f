// Stand-in for the host platform's LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug text is logged at FINE, which java.util.logging's default INFO level leaves out.
 */
public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			@Override
			public void info(String msg) {
				logger.info(msg);
			}

			@Override
			public void debug(String msg) {
				logger.fine(msg);
			}

			@Override
			public void warn(String msg) {
				logger.warning(msg);
			}

			@Override
			public void error(String msg, Throwable e) {
				logger.log(Level.SEVERE, msg, e);
			}

			@Override
			public void error(Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		};
	}
}
