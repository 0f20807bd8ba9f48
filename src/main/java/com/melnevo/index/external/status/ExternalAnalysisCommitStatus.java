package com.melnevo.index.external.status;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The short processing status of an external analysis upload at a commit. */
public class ExternalAnalysisCommitStatus {

	/** The commit of the upload. */
	private final CommitDescriptor commit;

	/** The short status of the upload. */
	private final ExternalAnalysisShortStatusInfo statusInfo;

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo statusInfo) {
		this.commit = commit;
		this.statusInfo = statusInfo;
	}

	/** Returns the commit of the upload. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the short status of the upload. */
	public ExternalAnalysisShortStatusInfo getStatusInfo() {
		return statusInfo;
	}
}
