package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Base class for objects (e.g. log entries) that have a timestamp; they are ordered by it. */
public abstract class TimestampedObjectBase implements Comparable<TimestampedObjectBase>, Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The timestamp (milliseconds since 1970). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates the object with the given timestamp. */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Orders by timestamp (oldest first). */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		return Long.compare(timestamp, other.timestamp);
	}
}
