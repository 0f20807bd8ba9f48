package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.TimestampedObjectBase;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the detailed part of a log entry: the logged messages. It has the same timestamp as
 * the short entry it belongs to.
 */
public abstract class DetailedLogEntryBase extends TimestampedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The logged messages. */
	@JsonProperty("loggingEvents")
	private final List<LoggingEventTransport> loggingEvents;

	/** Constructor. */
	protected DetailedLogEntryBase(long timestamp, List<LoggingEventTransport> loggingEvents) {
		super(timestamp);
		this.loggingEvents = new ArrayList<>(loggingEvents);
	}

	/** Returns the logged messages. */
	public List<LoggingEventTransport> getLoggingEvents() {
		return loggingEvents;
	}
}
