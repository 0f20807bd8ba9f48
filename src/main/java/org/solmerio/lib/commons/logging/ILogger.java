package org.solmerio.lib.commons.logging;

/** A simple logger interface, so code can log without depending on a logging framework. */
public interface ILogger {

	/** Logs a debug message. */
	void debug(Object message);

	/** Logs a debug message with a throwable. */
	void debug(Object message, Throwable throwable);

	/** Logs an info message. */
	void info(Object message);

	/** Logs an info message with a throwable. */
	void info(Object message, Throwable throwable);

	/** Logs a warning. */
	void warn(Object message);

	/** Logs a warning with a throwable. */
	void warn(Object message, Throwable throwable);

	/** Logs an error. */
	void error(Object message);

	/** Logs an error with a throwable. */
	void error(Object message, Throwable throwable);
}
