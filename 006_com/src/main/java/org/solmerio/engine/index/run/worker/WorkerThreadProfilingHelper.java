package org.solmerio.engine.index.run.worker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Helps with storing scheduling-related profiling information. */
public class WorkerThreadProfilingHelper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Worker ID for the persisting scheduling details. */
	private final String workerId;

	/** Status data of this specific worker thread */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** Name of the action during which a detail entry should be persisted. */
	private String phaseName;

	/** ID of the project during which a detail entry should be persisted. */
	private String projectId;

	/**
	 * Timestamp of when the phase began at which a detail entry should be persisted.
	 */
	private long startTimestamp;

	/** Layer providing access to the entire storage. */
	private final StorageLayer storageLayer;

	/** Constructor. */
	public WorkerThreadProfilingHelper(String workerId, WorkerClusterStatus.WorkerThreadStatus threadStatus,
			StorageLayer storageLayer) {
		this.workerId = workerId;
		this.threadStatus = threadStatus;
		this.storageLayer = storageLayer;
	}

	/**
	 * Store data for profiling later. All calls to this method must be followed by
	 * exactly one call to {@link #endPhase(boolean)}.
	 */
	public void startPhase(String phaseName, String projectId) {
		// Only one phase is tracked at a time; a new startPhase overwrites the state of any phase
		// still open.
		this.phaseName = phaseName;
		this.projectId = projectId;
		this.startTimestamp = System.currentTimeMillis();

		// The worker's visible task shows the current phase until endPhase clears it.
		threadStatus.startTask(projectId, phaseName, null);
	}

	/**
	 * Reports an error with some extra information to happen during the current
	 * phase.
	 */
	public void reportError(Exception e) {
		// Uses the current phase and project, including a project set via setProjectId after
		// startPhase.
		LOGGER.error("Critical error during " + phaseName + " (project: " + projectId + ", worker: " + workerId + "): "
				+ e.getMessage(), e);
	}

	/**
	 * Ends the current profiling phase. Must be called exactly once for every call
	 * to {@link #startPhase(String, String)}.
	 * 
	 * @param logDetails Whether to actually log the detail entry with timings.
	 */
	public void endPhase(boolean logDetails) {
		// Cleared even when no details are logged, so the status never shows a finished phase.
		threadStatus.clear();

		if (logDetails) {
			// Wall-clock difference; for example, a start at 1000 and an end at 1250 gives 250 ms.
			long durationMillis = System.currentTimeMillis() - startTimestamp;
			// Phases without a project, such as discovery or progress reporting, are stored in the
			// "##maintenance##" performance index.
			String project = StringUtils.defaultIfNull(projectId, "##maintenance##");

			try {
				PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(project, storageLayer);

				PerformanceDetailEntry entry = new PerformanceDetailEntry(EAnalysisState.LIVE_ANALYSIS,
						"Scheduling: " + phaseName, project, workerId, null, startTimestamp, durationMillis, 0L, 0L, 0L);

				performanceIndex.addDetailEntry(entry);
			} catch (StorageException e) {
				// Persisting failures are only logged so profiling can never fail the scheduling
				// work it measures.
				LOGGER.error("Failed to persist performance data: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Sets the project ID for any code that observes the data later.
	 */
	public void setProjectId(String projectId) {
		// Affects both later reportError calls and the index that endPhase writes to.
		this.projectId = projectId;
	}

}
