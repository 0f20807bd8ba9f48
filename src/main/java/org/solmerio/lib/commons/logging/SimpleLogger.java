package org.solmerio.lib.commons.logging;

import java.io.PrintStream;

/**
 * A logger that writes each message with its level to the console: debug and info to standard
 * out, warnings and errors to standard error.
 */
public class SimpleLogger implements ILogger {

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		debug(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		write(System.out, "DEBUG", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		info(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		write(System.out, "INFO", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		warn(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		write(System.err, "WARN", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		error(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		write(System.err, "ERROR", message, throwable);
	}

	/** Writes the level and message, and the stack trace of the throwable if there is one. */
	private static void write(PrintStream stream, String level, Object message, Throwable throwable) {
		stream.println(level + ": " + message);
		if (throwable != null) {
			throwable.printStackTrace(stream);
		}
	}
}
