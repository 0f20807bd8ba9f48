package com.melnevo.index.external.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A step in the processing of an external analysis upload: the status reached, whether the step was successful and
 * the messages (e.g. warnings) it produced.
 */
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The status reached by the step. */
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the step was successful. */
	private final boolean successful;

	/** The time the step ended. */
	private final long timestamp = System.currentTimeMillis();

	/** The messages of the step. */
	private final List<String> messages = new ArrayList<>();

	/** Constructor. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean successful) {
		this.status = status;
		this.successful = successful;
	}

	/** Returns the status reached by the step. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether the step was successful. */
	public boolean isSuccessful() {
		return successful;
	}

	/** Returns the time the step ended. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the messages of the step. */
	public List<String> getMessages() {
		return messages;
	}

	/** Adds messages to the step. */
	public void addMessages(Collection<String> messages) {
		this.messages.addAll(messages);
	}
}
