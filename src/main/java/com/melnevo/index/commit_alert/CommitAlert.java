package com.melnevo.index.commit_alert;

import java.io.Serializable;

/**
 * An alert raised for a commit, e.g. because it changed a file that should not be changed.
 */
public class CommitAlert implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The message of the alert. */
	private final String message;

	/** Constructor. */
	public CommitAlert(String message) {
		this.message = message;
	}

	/** Returns the message of the alert. */
	public String getMessage() {
		return message;
	}
}
