package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/**
 * The overall progress of an instance import: its state and a message about the current step.
 */
public class InstanceImportProgress implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The state of the import. */
	private final EInstanceImportState state;

	/** A message about the current step, may be {@code null}. */
	private final String message;

	/** Constructor. */
	public InstanceImportProgress(EInstanceImportState state) {
		this(state, null);
	}

	/** Constructor. */
	public InstanceImportProgress(EInstanceImportState state, String message) {
		this.state = state;
		this.message = message;
	}

	/** Returns the state of the import. */
	public EInstanceImportState getState() {
		return state;
	}

	/** Returns a message about the current step, may be {@code null}. */
	public String getMessage() {
		return message;
	}
}
