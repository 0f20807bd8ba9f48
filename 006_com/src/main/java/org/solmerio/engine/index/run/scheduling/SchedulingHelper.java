package org.solmerio.engine.index.run.scheduling;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Helper with which the scheduler manages jobs for single projects. This class is not thread safe, but is expected to
 * be used only by the {@link ProjectSchedulingData} for this project.
 */
public class SchedulingHelper {

	/** Logger used to write out warnings and errors. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the project that this instance is for. */
	private final String project;

	/** Queue of pending jobs. */
	private final JobQueue jobQueue;

	/** List of assigned jobs. */
	private final AssignedJobs assignedJobs;

	/** Trigger cache for this project. */
	private final TriggerCache triggerCache;

	/** Progress instance for this project. */
	private final ProjectAnalysisProgress progress;

	/** ID generator generating job IDs unique over process reboots. */
	private final DurableIdGenerator idGenerator;

	/** Constructor. */
	public SchedulingHelper(String project, JobQueue jobQueue, AssignedJobs assignedJobs, TriggerCache triggerCache,
			ProjectAnalysisProgress progress, DurableIdGenerator idGenerator) {
		this.project = project;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
		this.triggerCache = triggerCache;
		this.progress = progress;
		this.idGenerator = idGenerator;
	}

	/** Schedules a new job in the database for further processing and checks progress for rollback needs. */
	public void scheduleJob(JobDescriptor job) {
		// A null delta means the job depends on no particular store delta.
		scheduleJobWithInputDelta(job, null);
	}

	/**
	 * Schedules a new job in the database for further processing and checks progress for rollback needs. It will
	 * preserve a <code>storeAndDeltaId</code>, if not null. This indicates that the job depends on the existence of a
	 * store with the given name and delta ID at its turn of execution.
	 */
	public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId) {
		LOGGER.debug("Scheduled new job " + job);
		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			CommitDescriptor schedulingCommit = job.getSchedulingCommit();
			// Required deltas are the trigger's write stores that some block trigger of this
			// project consumes as a delta store.
			Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
					triggerCache.getAllDeltaStores());
			// Every queued job gets a fresh ID from the durable generator.
			jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, storeAndDeltaId));

			// The conflict check runs after insertion, so a rollback job is inserted after the job
			// that caused it.
			checkForRollback(job, trigger, schedulingCommit);

			// Progress is updated only after the conflict check, so the check sees the state
			// before this job is recorded.
			progress.updateProgress(job, trigger, schedulingCommit);
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Exception during job scheduling for project " + project + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether a job causes a rollback, i.e. whether our progress reports a potential conflict for the job's
	 * scheduling commit and the trigger's transitive write stores. If so, a {@link RollbackTrigger} is scheduled.
	 */
	private void checkForRollback(JobDescriptor job, ITrigger trigger, CommitDescriptor schedulingCommit)
			throws StorageException {
		Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
				schedulingCommit, trigger.getTransitiveWriteStores(), trigger instanceof PrivilegedTriggerBase);
		if (conflictInfo.isPresent()) {
			performRollback(conflictInfo.get(), job);
		}
	}

	/**
	 * Performs a rollback given the {@link ProjectAnalysisProgress.ConflictInfo} object that describes roll back
	 * actions. Schedules a rollback trigger for the given job's commit.
	 */
	private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo, JobDescriptor rollbackJob)
			throws StorageException {
		// rollback jobs themselves never cause another rollback
		if (RollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			return;
		}
		String rollbackMessage = "Performing rollback from "
				+ conflictInfo.getConflictCommit() + " to " + rollbackJob.getSchedulingCommit() + " in project "
				+ project + " caused by job " + rollbackJob;
		LOGGER.warn(rollbackMessage);

		// The rollback targets the scheduling commit of the job that caused the conflict.
		jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(), new JobDescriptor(project,
				RollbackTrigger.class, rollbackJob.getSchedulingCommit(), true, rollbackMessage)));
		progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
	}

	/**
	 * Returns whether a job has already been scheduled. If <code>includeAssignedJobs</code> is true, then already
	 * assigned Jobs are considered as well.
	 */
	public boolean existsJob(String triggerName, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
		// Without a commit, any job of the trigger matches, regardless of its commit.
		if (commitDescriptor == null) {
			return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerName))
					|| jobQueue.existsJobForTrigger(triggerName);
		}

		return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerName, commitDescriptor))
				|| jobQueue.existsJobForCommit(triggerName, commitDescriptor);
	}

	/** Returns the {@link TriggerCache} used by this instance. */
	public TriggerCache getTriggerCache() {
		return triggerCache;
	}

	/** Getter. */
	public JobQueue getJobQueue() {
		return jobQueue;
	}

	/** Getter. */
	public ProjectAnalysisProgress getProgress() {
		return progress;
	}

	/** Getter. */
	public AssignedJobs getAssignedJobs() {
		return assignedJobs;
	}

	/** Getter. */
	public String getProject() {
		return project;
	}

	/** Getter. */
	public DurableIdGenerator getIdGenerator() {
		return idGenerator;
	}

	/** Returns true, if a delta ID is known to be currently unused by any pending or assigned job. */
	public boolean isUnusedDelta(long deltaId) {
		// A delta is unused only if neither the assigned jobs nor the queue reference it.
		return assignedJobs.isUnusedDelta(deltaId)
				&& jobQueue.isUnusedDelta(deltaId);
	}

	/**
	 * Extracts the next assignable job from the job queue, marks it as assigned and updates the written stores in the
	 * progress. Returns an empty Optional if there is no assignable job.
	 */
	public Optional<ScheduledJob> extractAndAssignNextAssignableJob() throws TriggerCompilationException,
			StorageException {

		// The queue is told whether a delete-project job is currently assigned, which affects
		// which job it may hand out.
		boolean isDeleting = CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
				job -> DeleteProjectTrigger.class.getName().equals(job.getTriggerName()));
		ScheduledJob nextJob = jobQueue.extractNextAssignableJob(isDeleting);

		if (nextJob != null) {
			assignedJobs.assignJob(nextJob);
			// Written stores are recorded only once a job is actually assigned, not when it is
			// queued.
			progress.updateWrittenStores(nextJob.getSchedulingCommit(),
					triggerCache.getTrigger(nextJob).getWriteStores());
		}

		return Optional.ofNullable(nextJob);
	}

	/** Returns whether there exists jobs with a non-null scheduling commit either scheduled or assigned. */
	public boolean isNonNullSchedulingCommitJobRunningOrReady() {
		return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty()
				|| !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
	}

	/** Returns a string which shows which project this instance is responsible for. */
	@Override
	public String toString() {
		return "Project scheduling helper for project " + project;
	}
}
