package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The jobs of a project that are currently assigned to (executed by) workers. Kept durably, so jobs
 * assigned before a restart can be put back into the queue.
 */
public class AssignedJobs extends JobStoreBase {

	/** Constructor. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		super(progressIndex.createLocalDurableSet(AssignedJobs.class.getSimpleName()));
	}

	/** Records that the job has been assigned to a worker. */
	public void assignJob(ScheduledJob job) {
		insertJob(job);
	}

	/** Removes the job (e.g. after it completed). */
	@Override
	public void removeJob(ScheduledJob job) {
		super.removeJob(job);
	}
}
