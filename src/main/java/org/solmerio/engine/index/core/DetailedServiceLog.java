package org.solmerio.engine.index.core;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * The messages logged during a service call (stored if errors or warnings were logged).
 */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DetailedServiceLog(long timestamp, List<LoggingEventTransport> loggingEvents) {
		super(timestamp, loggingEvents);
	}
}
