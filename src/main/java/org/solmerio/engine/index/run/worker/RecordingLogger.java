package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records the messages logged by a privileged trigger or a service call. Messages are also passed
 * on to the application log. Thread-safe.
 */
public class RecordingLogger implements IRecordingLogger {

	/** The application log the messages are passed on to. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The source name recorded with the messages. */
	private static final String SOURCE_NAME = "Logger";

	/** The recorded messages. */
	private final List<LoggingEventTransport> messages = new ArrayList<>();

	/** The number of recorded messages per level. */
	private final Map<ELogLevel, Integer> counts = new EnumMap<>(ELogLevel.class);

	/** {@inheritDoc} */
	@Override
	public synchronized int getMessageCount(ELogLevel level) {
		return counts.getOrDefault(level, 0);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<LoggingEventTransport> getMessages() {
		return new ArrayList<>(messages);
	}

	/** Records the message and passes it on to the application log. */
	private void record(ELogLevel level, Object message, Throwable throwable) {
		String text = String.valueOf(message);
		if (throwable != null) {
			text += "\n" + StringUtils.obtainStackTrace(throwable);
		}
		synchronized (this) {
			messages.add(new LoggingEventTransport(SOURCE_NAME, text, level, System.currentTimeMillis()));
			counts.merge(level, 1, Integer::sum);
		}
		LOGGER.log(Level.valueOf(level.name()), String.valueOf(message), throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		record(ELogLevel.DEBUG, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		record(ELogLevel.DEBUG, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		record(ELogLevel.INFO, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		record(ELogLevel.INFO, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		record(ELogLevel.WARN, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		record(ELogLevel.WARN, message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		record(ELogLevel.ERROR, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		record(ELogLevel.ERROR, message, throwable);
	}
}
