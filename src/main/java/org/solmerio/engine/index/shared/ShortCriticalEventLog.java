package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Short log entry of a critical event that happened during a service call. */
public class ShortCriticalEventLog extends ShortServiceLog {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The message describing the event. */
	@JsonProperty("eventMessage")
	private final String eventMessage;

	/** Creates the entry from the log of the service call during which the event happened. */
	public ShortCriticalEventLog(ShortServiceLog serviceLog, String eventMessage, String projectName) {
		super(serviceLog.getTimestamp(), serviceLog.getTarget(), serviceLog.getHttpMethod(), serviceLog.getUsername(),
				serviceLog.getParameters(), serviceLog.getErrorCount(), serviceLog.getWarningCount(), projectName);
		this.eventMessage = eventMessage;
	}

	/** Returns the event message. */
	public String getEventMessage() {
		return eventMessage;
	}
}
