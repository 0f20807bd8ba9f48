package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Provides links into the Melnevo UI for one commit of one project, e.g. for comments and statuses posted to
 * external systems.
 */
public class MelnevoCommitLinkProvider {

	/** The base URL of the Melnevo instance (ending with a slash), or <code>null</code> if none is configured. */
	private final String baseUrl;

	/** The public id of the project. */
	private final String projectId;

	/** The commit the links refer to. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public MelnevoCommitLinkProvider(String baseUrl, String projectId, CommitDescriptor commit) {
		this.baseUrl = baseUrl;
		this.projectId = projectId;
		this.commit = commit;
	}

	/** @see #baseUrl */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** @see #projectId */
	public String getProjectId() {
		return projectId;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
