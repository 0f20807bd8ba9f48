package com.melnevo.index.repository.git.github;

/**
 * A GitHub commit status with the context that it is filed under: GitHub keeps the latest status per context and
 * revision. The GitHub client sends the context with the other fields of the status.
 */
public class CommitStatus extends org.eclipse.egit.github.core.CommitStatus {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The context, or null for GitHub's default context. */
	private String context;

	/** Returns the context, or null for GitHub's default context. */
	public String getContext() {
		return context;
	}

	/** Sets the context. */
	public CommitStatus setContext(String context) {
		this.context = context;
		return this;
	}
}
