package org.solmerio.lib.commons.logging;

/** A logger that drops all messages. */
public class NoOpLogger implements ILogger {

	/** Does nothing. */
	@Override
	public void debug(Object message) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void debug(Object message, Throwable throwable) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void info(Object message) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void info(Object message, Throwable throwable) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void warn(Object message) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void warn(Object message, Throwable throwable) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void error(Object message) {
		// dropped
	}

	/** Does nothing. */
	@Override
	public void error(Object message, Throwable throwable) {
		// dropped
	}
}
