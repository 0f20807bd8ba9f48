package org.solmerio.engine.index.core.step;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Base class of analysis steps: blocks of a project's analysis that a worker executes for a commit.
 * Before execution, the worker fills the step's annotated fields (indexes, deltas and parameters,
 * see the annotations in <code>org.solmerio.engine.index.core.annotations</code>) and sets the
 * project and scheduling commit.
 */
public abstract class AnalysisStepBase {

	/** The id of the project the step runs for. */
	private String projectId;

	/** The commit the step runs for (may be null for internally scheduled runs). */
	private CommitDescriptor schedulingCommit;

	/** Sets the project and the commit the step runs for. Called by the worker before execution. */
	public final void setExecutionContext(String projectId, CommitDescriptor schedulingCommit) {
		this.projectId = projectId;
		this.schedulingCommit = schedulingCommit;
	}

	/** Returns the id of the project the step runs for. */
	protected String getProjectId() {
		return projectId;
	}

	/** Returns the commit the step runs for (may be null for internally scheduled runs). */
	protected CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Executes the step. Does nothing unless overridden. Steps may throw any exception; the worker logs it. */
	public void execute() throws Exception {
		// steps override this or executeAndReturnCommitResult
	}

	/**
	 * Executes the step and returns the commit its output belongs to (by default the scheduling
	 * commit); null means the step produced no output.
	 */
	protected CommitDescriptor executeAndReturnCommitResult() throws Exception {
		execute();
		return schedulingCommit;
	}

	/** Runs the step for the worker and returns the commit its output belongs to (may be null). */
	public final CommitDescriptor run() throws Exception {
		return executeAndReturnCommitResult();
	}
}
