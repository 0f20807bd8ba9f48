package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Describes an upload of external analysis results: the commit it was stored at, the uploading user, the upload
 * message, the partition and the keys (file paths) changed by it.
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	private final String username;

	/** The upload message. */
	private final String message;

	/** The partition the results were uploaded to. */
	private final String partition;

	/** The keys added, changed or deleted by the upload. */
	private final KeyDelta fileDelta;

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}

	/** Constructor for the upload of the given session. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta) {
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(), fileDelta);
	}

	/** Returns the name of the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the upload message. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition the results were uploaded to. */
	public String getPartition() {
		return partition;
	}

	/** Returns the keys added, changed or deleted by the upload. */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	/** Returns the timestamp of the commit the upload was stored at. */
	public long getTimestamp() {
		return getCommit().getTimestamp();
	}
}
