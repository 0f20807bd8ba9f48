package org.solmerio.engine.index.shared;

import org.apache.logging.log4j.message.Message;

/**
 * A log message about an interaction with an external system (e.g. a call of a merge request platform): the text, the
 * URI called and the id of the target (e.g. of the merge request).
 */
public class InteractionLogMessage implements Message {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The text. */
	private final String text;

	/** The URI of the target. */
	private final String targetUri;

	/** The id of the target. */
	private final String targetId;

	/** Creates the message. */
	public InteractionLogMessage(String text, String targetUri, String targetId) {
		this.text = text;
		this.targetUri = targetUri;
		this.targetId = targetId;
	}

	/** Returns the text with target URI and id. */
	@Override
	public String getFormattedMessage() {
		return text + " [target: " + targetUri + ", id: " + targetId + "]";
	}

	/** Returns the text. */
	@Override
	public String getFormat() {
		return text;
	}

	/** Returns target URI and id. */
	@Override
	public Object[] getParameters() {
		return new Object[] { targetUri, targetId };
	}

	/** There is no throwable in the message itself. */
	@Override
	public Throwable getThrowable() {
		return null;
	}
}
