package org.solmerio.engine.core.logging;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A logged message as it is stored and transferred: the source that logged it, the message, its
 * level and the time it was logged.
 */
public class LoggingEventTransport implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the processor (or other source) that logged the message. */
	@JsonProperty("processorName")
	private final String processorName;

	/** The message. */
	@JsonProperty("message")
	private final String message;

	/** The level of the message. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** The time the message was logged (milliseconds since the epoch). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("processorName") String processorName,
			@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("timestamp") long timestamp) {
		this.processorName = processorName;
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Returns the name of the processor (or other source) that logged the message. */
	public String getProcessorName() {
		return processorName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level of the message. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time the message was logged (milliseconds since the epoch). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns level, source and message in one line. */
	@Override
	public String toString() {
		return level + " [" + processorName + "]: " + message;
	}
}
