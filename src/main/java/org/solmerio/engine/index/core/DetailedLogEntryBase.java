package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.TimestampedObjectBase;

import com.fasterxml.jackson.annotation.JsonIgnore;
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

	/** Returns the logged messages as text, one message per line (empty if there are none). */
	@JsonIgnore
	public String getFormattedLogEntry() {
		StringJoiner joiner = new StringJoiner(System.lineSeparator());
		for (LoggingEventTransport event : loggingEvents) {
			joiner.add(event.toString());
		}
		return joiner.toString();
	}

	/** Returns whether the pattern is found in the logged messages (see {@link #getFormattedLogEntry()}). */
	public boolean matches(Pattern pattern) {
		return pattern.matcher(getFormattedLogEntry()).find();
	}
}
