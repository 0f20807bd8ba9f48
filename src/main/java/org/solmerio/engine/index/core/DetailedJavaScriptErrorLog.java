package org.solmerio.engine.index.core;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * The messages logged for a JavaScript error reported by a browser.
 */
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DetailedJavaScriptErrorLog(long timestamp, List<LoggingEventTransport> loggingEvents) {
		super(timestamp, loggingEvents);
	}
}
