package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Describes an upload of architecture definitions: the commit it was stored at, the uploading user and the upload
 * message.
 */
public class ArchitectureUploadInfo extends CommitAssociatedObjectBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	private final String username;

	/** The upload message. */
	private final String message;

	/** Constructor. */
	public ArchitectureUploadInfo(CommitDescriptor commit, String username, String message) {
		super(commit);
		this.username = username;
		this.message = message;
	}

	/** Returns the name of the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the upload message. */
	public String getMessage() {
		return message;
	}
}
