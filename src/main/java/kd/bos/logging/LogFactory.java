/*
 * Creates loggers named after a class. Each wraps a java.util.logging Logger, with warn mapped to
 * WARNING and every error form mapped to SEVERE.
 */
package kd.bos.logging;

import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 取日志对象；底层为 java.util.logging。
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		// Returns a new wrapper on each call; java.util.logging shares the underlying Logger for a
		// given name.
		return new JdkLog(Logger.getLogger(clazz.getName()));
	}

	private static final class JdkLog implements Log {

		private final Logger logger;

		JdkLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void info(String msg) {
			logger.info(msg);
		}

		@Override
		public void warn(String msg) {
			logger.warning(msg);
		}

		@Override
		public void error(String msg) {
			logger.severe(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			logger.log(Level.SEVERE, msg, t);
		}

		@Override
		public void error(String format, Object... args) {
			// Skips formatting entirely when SEVERE is disabled.
			if (!logger.isLoggable(Level.SEVERE)) {
				return;
			}
			String msg;
			try {
				// A malformed pattern falls back to the raw format. For example, format "%d" with
				// argument "x" logs "%d" instead of throwing.
				msg = args == null || args.length == 0 ? format : String.format(format, args);
			} catch (IllegalFormatException e) {
				msg = format;
			}
			logger.severe(msg);
		}

		@Override
		public void error(Throwable t) {
			// A null throwable logs a null message with no stack trace.
			logger.log(Level.SEVERE, t == null ? null : t.getMessage(), t);
		}
	}
}
