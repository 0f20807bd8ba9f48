package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class contains the entry point for all project data relevant for scheduling.<br>
 * <br>
 * All data is encapsulated in a single object with synchronization to avoid deadlocks.<br>
 * <br>
 * This is supported by a bunch of methods starting with {@code runWith}, which synchronize all data
 * and execute the passed {@link Consumer}{@code <DataType>}, which provide atomic access to the data.
 */
public class ProjectSchedulingData {

	/**
	 * The scheduling helper class containing job queue, assigned jobs and trigger cache
	 */
	private final SchedulingHelper schedulingHelper;

	/**
	 * The periodic job management object
	 */
	private final PeriodicJobSupport periodicJobSupport;

	/**
	 * The project progress publisher
	 */
	private final ProjectProgressPublisher progressPublisher;

	/**
	 * Number of currently running {@code runWith} actions; used for sanity checks only.
	 */
	private int lockCount;

	/** Constructor */
	ProjectSchedulingData(String projectId, StorageLayer storageLayer, SpecificationLoader specificationLoader,
			DurableIdGenerator jobIdGenerator, PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport)
			throws StorageException, TriggerCompilationException {
		TriggerCache triggerCache = new TriggerCache(projectId, storageLayer, specificationLoader);

		PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(
				projectId, storageLayer);
		AnalysisProgressIndexBase progressIndex = IndexUtils.openProgressIndex(
				projectId, storageLayer);
		CommitDescriptorIndex commitDescriptorIndex = IndexUtils.openCommitDescriptorIndex(
				projectId, storageLayer);

		BranchAnalysisStateIndex branchAnalysisStateIndex = IndexUtils.openBranchAnalysisStateIndex(
				projectId, storageLayer);

		ProjectAnalysisProgress progress = new ProjectAnalysisProgress(performanceIndex, progressIndex);
		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs);

		// Move all previously assigned jobs back to the job queue
		for (ScheduledJob job : new ArrayList<>(assignedJobs.getAllJobs())) {
			// Iterating a copy lets removeJob change the assigned jobs without disturbing the
			// loop.
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}

		// Created after the requeue, so the helper starts with every job queued and none assigned.
		schedulingHelper = new SchedulingHelper(projectId, jobQueue, assignedJobs, triggerCache, progress,
				jobIdGenerator);

		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, storageLayer);

		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex,
				assignedJobs, jobQueue, progress);
	}

	/**
	 * Runs a {@link Consumer} with exclusive access on the {@link SchedulingHelper}
	 */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> function) {
		// Every runWith method takes the schedulingHelper monitor first and any second monitor
		// inside it. Keeping this fixed order is what prevents deadlocks between concurrent
		// runWith calls.
		synchronized (schedulingHelper) {
			// lockCount is only changed while holding the schedulingHelper monitor. The finally
			// block restores it even when the consumer throws.
			lockCount++;
			try {
				function.accept(schedulingHelper);
			} finally {
				lockCount--;
			}
		}
	}

	/**
	 * Runs a {@link Consumer} with exclusive access on the {@link PeriodicJobSupport}
	 */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> function) {
		synchronized (schedulingHelper) {
			// Nested inside the schedulingHelper lock to keep the common lock order.
			synchronized (periodicJobSupport) {
				lockCount++;
				try {
					function.accept(periodicJobSupport);
				} finally {
					lockCount--;
				}
			}
		}
	}

	/**
	 * Runs a {@link Consumer} with exclusive access on the {@link ProjectProgressPublisher}
	 */
	public void runWithProjectProgressPublisher(Consumer<ProjectProgressPublisher> function) {
		synchronized (schedulingHelper) {
			// Nested inside the schedulingHelper lock to keep the common lock order.
			synchronized (progressPublisher) {
				lockCount++;
				try {
					function.accept(progressPublisher);
				} finally {
					lockCount--;
				}
			}
		}
	}

	/**
	 * Returns whether the encapsulated data is partially locked. This method is intended for internal sanity
	 * checks only.
	 */
	public boolean isPartiallyLocked() {
		return lockCount > 0;
	}

	/** Returns the name of the project the data is associated with. */
	public String getProjectId() {
		return schedulingHelper.getProject();
	}

	/** Returns the number of assigned jobs for this project */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/** Returns the job queue size for this project */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/**
	 * Determines whether the scheduling objects contain any jobs that are not based on periodic triggers.
	 */
	@SuppressWarnings("unused")
	boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		// This takes the same monitor as the runWith methods but does not change lockCount. Only
		// queued jobs are inspected, not assigned ones, and an empty queue yields false.
		synchronized (schedulingHelper) {
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				// A TriggerCompilationException propagates out of this call and releases the
				// monitor.
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					// Found a non-periodic job
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getProject();
	}
}
