package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The result of executing a job on a worker: how the job ended, the commit it produced and the
 * deltas it wrote (as pairs of store name and delta id).
 */
public class JobExecutionResult {

	/** How a job ended. */
	public enum EJobResult {

		/** The job completed without errors. */
		COMPLETED_SUCCESSFULLY,

		/** The job completed, but errors were logged or the trigger failed. */
		COMPLETED_WITH_ERROR,

		/** The job failed in a way that leaves its results unusable. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR,

		/** The job deleted its project. */
		COMPLETED_WITH_PROJECT_DELETION,

		/** The trigger asked to be executed again later. */
		RESCHEDULE_REQUESTED
	}

	/** How the job ended. */
	private final EJobResult result;

	/** The commit produced by the job, or null. */
	private final CommitDescriptor outputCommit;

	/** The written deltas as pairs of store name and delta id; never null. */
	private final PairList<String, Long> outputDeltas;

	/** Constructor for a job without output commit and deltas. */
	public JobExecutionResult(EJobResult result) {
		this(result, null);
	}

	/** Constructor for a job without output deltas. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit) {
		this(result, outputCommit, null);
	}

	/** Constructor. A null delta list is treated as empty. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit,
			PairList<String, Long> outputDeltas) {
		this.result = result;
		this.outputCommit = outputCommit;
		if (outputDeltas == null) {
			outputDeltas = new PairList<>();
		}
		this.outputDeltas = outputDeltas;
	}

	/** Returns how the job ended. */
	public EJobResult getResult() {
		return result;
	}

	/** Returns the commit produced by the job, or null. */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** Returns the written deltas as pairs of store name and delta id (empty if none). */
	public PairList<String, Long> getOutputDeltas() {
		return outputDeltas;
	}

	/** Returns whether the job deleted its project. */
	public boolean isDeleted() {
		return result == EJobResult.COMPLETED_WITH_PROJECT_DELETION;
	}
}
