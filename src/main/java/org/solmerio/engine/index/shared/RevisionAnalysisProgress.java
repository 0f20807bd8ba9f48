package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The progress of the analysis of a commit: how many of the jobs scheduled for it are finished. */
@ExportToJavaScript
public class RevisionAnalysisProgress implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The number of finished jobs. */
	@JsonProperty("finishedJobs")
	private final int finishedJobs;

	/** The number of all jobs of the commit. */
	@JsonProperty("totalJobs")
	private final int totalJobs;

	/** Creates the progress. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int finishedJobs, int totalJobs) {
		this.commit = commit;
		this.finishedJobs = finishedJobs;
		this.totalJobs = totalJobs;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
