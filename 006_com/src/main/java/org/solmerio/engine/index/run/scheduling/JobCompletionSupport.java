package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.worker.JobExecutionResult;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Implements updating progress and scheduling for a completed job. */
public class JobCompletionSupport {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The initial reschedule delay in seconds. This is doubled for every
	 * subsequent reschedule, capped at {@link #MAX_RESCHEDULE_DELAY}.
	 */
	private static final int INITIAL_RESCHEDULE_DELAY = 10;

	/** The maximum reschedule delay (see {@link #INITIAL_RESCHEDULE_DELAY}. */
	private static final int MAX_RESCHEDULE_DELAY = 60 * 60;

	/** The project. */
	private final String project;

	/** Index of all deltas stored in all stores. */
	private final DeltaIndex deltaIndex;

	/** The scheduling helper instance. */
	private final SchedulingHelper schedulingHelper;

	/** The periodic job support instance. */
	private final PeriodicJobSupport periodicJobSupport;

	/** The storage layer instance. */
	private final StorageLayer storageLayer;

	/** The specification loader instance. */
	private final SpecificationLoader specificationLoader;

	/** Create a new instance. */
	public JobCompletionSupport(String project, DeltaIndex deltaIndex,
			PeriodicJobSupport periodicJobSupport, StorageLayer storageLayer,
			SpecificationLoader specificationLoader) {
		this.project = project;
		this.deltaIndex = deltaIndex;

		this.schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;

		this.storageLayer = storageLayer;
		this.specificationLoader = specificationLoader;
	}

	/**
	 * Completes a job and performs all necessary steps, ie assigning any new
	 * deltas and scheduling new jobs if needed.
	 * 
	 * @return a boolean indicating whether the project was deleted or reanalyzed
	 * @throws StorageException
	 *           if storage access fails.
	 * @throws TriggerCompilationException
	 *           if a trigger could not be compiled.
	 */
	public boolean completeJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult)
					throws StorageException, TriggerCompilationException {

		// The job leaves the assigned set before anything else, so it is not counted as assigned
		// whether it is rescheduled or completed.
		schedulingHelper.getAssignedJobs().removeJob(scheduledJob);
		// A rescheduled job returns before any input-delta cleanup, delta assignment or progress
		// update, so none of these happen for this run.
		if (rescheduleIfNecessary(scheduledJob, executionResult)) {
			return false;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Completed job: " + scheduledJob.getJob() + " ("
					+ scheduledJob.getInputDeltaStoreNames() + " -> "
					+ executionResult.getOutputDeltas());
		}

		// Remove all deltas that are not scheduled to be consumed by other jobs.
		List<Long> deltaIdsToRemove = new ArrayList<>();
		// An input delta is deleted only when no other scheduled job still refers to it. Shared
		// deltas survive until their last consumer completes.
		for (long deltaId : scheduledJob.getInputDeltaIds()) {
			if (schedulingHelper.isUnusedDelta(deltaId)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Removing unused input delta: " + deltaId);
				}
				deltaIdsToRemove.add(deltaId);
			}
		}
		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}

		// Input deltas are already gone at this point, but output deltas are never assigned and
		// progress is not updated for this job.
		if (executionResult
				.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {

			// Note: This does not cause a rollback or removal of any progress
			// information.
			return false;
		}

		if (executionResult.getOutputDeltas().isEmpty()) {
			completeEmptyDeltaJob(scheduledJob, executionResult);
		} else {
			insertNewDeltasFromJob(scheduledJob, executionResult);
		}

		return executePostExecutionSteps(scheduledJob, executionResult);
	}

	/**
	 * Checks if the job must be rescheduled due to recoverable errors or due to a
	 * request by the job. If the job needs to be rescheduled, the specified delay
	 * is used and the delay is increased for the next run.
	 * 
	 * @return whether the job was rescheduled
	 * @throws TriggerCompilationException
	 *           if a trigger could not be compiled.
	 */
	private boolean rescheduleIfNecessary(ScheduledJob scheduledJob,
			JobExecutionResult executionResult) throws TriggerCompilationException {

		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);
		if ((executionResult
				.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR
				&& trigger.isRescheduleOnError())
				|| executionResult
						.getResult() == JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {

			// The delay doubles from the value stored on the trigger and is capped at one hour.
			// Starting from 0 it runs 10, 20, 40, …, 1280, 2560, then 3600 (min(3600, 5120)), and
			// stays at 3600 after that.
			int delay = INITIAL_RESCHEDULE_DELAY;
			if (trigger.getRescheduleDelaySeconds() > 0) {
				delay = Math.min(MAX_RESCHEDULE_DELAY, 2 * trigger.getRescheduleDelaySeconds());
			}

			trigger.setRescheduleDelaySeconds(delay);
			schedulingHelper.scheduleJob(scheduledJob.getJob());
			return true;
		}

		// Reset delay after job completes one time successfully
		trigger.setRescheduleDelaySeconds(0);
		return false;
	}

	/** Assigns new deltas generated by a job to other jobs. */
	private void insertNewDeltasFromJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult)
					throws StorageException, TriggerCompilationException {

		PairList<String, Long> outputDeltas = executionResult.getOutputDeltas();

		List<Long> deltaIdsToRemove = new ArrayList<>();

		for (int i = 0; i < outputDeltas.size(); i++) {
			String store = outputDeltas.getFirst(i);
			long deltaId = outputDeltas.getSecond(i);
			insertNewDeltaFromJob(scheduledJob, executionResult, store, deltaId);

			// Remove all deltas that are not scheduled to be consumed by other jobs.
			if (schedulingHelper.isUnusedDelta(deltaId)) {
				deltaIdsToRemove.add(deltaId);
			}
		}

		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}
	}

	/** Assigns a new delta generated by a job to other jobs. */
	private void insertNewDeltaFromJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult, String store, long deltaId)
					throws TriggerCompilationException, StorageException {

		CommitDescriptor outputCommit = executionResult.getOutputCommit();

		// For a hints-only commit the delta goes to no consumer and the commit is not stored, but
		// hints and pre-announcements are still processed below.
		boolean onlyHints = RichCommitDescriptor.isOnlyHints(outputCommit);
		if (!onlyHints) {
			for (BlockTrigger t : schedulingHelper.getTriggerCache()
					.getTriggersConsumingDelta(store)) {
				// a job's own output does not start its trigger again, nor a delta of no language that starts it
				if (t.getName().equals(scheduledJob.getTriggerName()) || !t.isStartedBy(store, deltaIndex, deltaId)) {
					continue;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Assigning delta " + deltaId + " to trigger " + t);
				}
				assignDeltaToJob(scheduledJob, executionResult, t, store, deltaId);
			}
		}

		// Only periodic triggers with a parented output commit store the commit and act on hints.
		// Block-trigger outputs skip all of this.
		if (schedulingHelper.getTriggerCache().getTrigger(scheduledJob.getJob())
				.isPeriodic() && outputCommit instanceof ParentedCommitDescriptor) {
			if (!onlyHints) {
				CommitDescriptorIndex commitDescriptorIndex = IndexUtils
						.openCommitDescriptorIndex(project, storageLayer);
				new CommitDescriptorMerger(project, commitDescriptorIndex, schedulingHelper)
						.storeCommit((ParentedCommitDescriptor) outputCommit);
			}

			// If the commit is rollback requested or if hints are not used, we do
			// nothing here
			if (outputCommit instanceof RichCommitDescriptor
					&& !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
				RichCommitDescriptor richOutputCommit = (RichCommitDescriptor) outputCommit;

				scheduleJobsFromHints(scheduledJob.getJob(),
						richOutputCommit.getSchedulingHints());
				schedulingHelper.getJobQueue().insertPreAnnouncements(
						richOutputCommit.getSchedulingPreAnnouncements());
			}
		}
	}

	/**
	 * Attempts to assign a delta to some existing job for the same trigger and a
	 * sufficiently newer commit. If unsuccessful, a new job is created.
	 */
	private void assignDeltaToJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult, BlockTrigger trigger,
			String store, long deltaId) throws StorageException {

		// An existing job for the same trigger is reused first, so several deltas can feed one job
		// instead of spawning one job per delta.
		if (schedulingHelper.getJobQueue().assignDeltaToExistingJob(trigger, store,
				deltaId, executionResult.getOutputCommit(),
				schedulingHelper.getIdGenerator())) {
			return;
		}

		// The null-commit check runs only once no existing job took the delta, because a null
		// commit is only fatal when a new job must be created from it.
		CCSMAssert.isFalse(executionResult.getOutputCommit() == null,
				"May not spawn jobs from an invalid commit. Job: "
						+ scheduledJob.getJob());

		// Job with this commit and trigger does not exist, so we create a new one
		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK,
				trigger.getName(),
				createCleanParentedCommitDescriptor(executionResult.getOutputCommit()),
				scheduledJob.getJob().isRollbackRelevant(),
				"Scheduling due to delta from store " + store);

		schedulingHelper.scheduleJobWithInputDelta(newJob, Pair.createPair(store, deltaId));
	}

	/**
	 * Creates a new commit descriptor without hints (in order to not generate them
	 * again), but with the same relevant information.
	 */
	private static CommitDescriptor createCleanParentedCommitDescriptor(
			CommitDescriptor commit) {
		// A commit that is not parented gets an empty parent list.
		List<CommitDescriptor> parents = Collections.emptyList();
		if (commit instanceof ParentedCommitDescriptor) {
			parents = ((ParentedCommitDescriptor) commit).getParentCommits();
		}
		return new ParentedCommitDescriptor(commit, parents);
	}

	/**
	 * Schedules jobs from a list of scheduling hints (only if no job is scheduled
	 * for that trigger and commit)
	 */
	private void scheduleJobsFromHints(JobDescriptor job,
			List<CommitDescriptor> schedulingHints) {
		for (CommitDescriptor schedulingHint : schedulingHints) {
			if (!schedulingHelper.existsJob(job.getTriggerName(), schedulingHint,
					true)) {
				schedulingHelper.scheduleJob(new JobDescriptor(project,
						job.getTriggerType(), job.getTriggerName(), schedulingHint,
						job.isRollbackRelevant(),
						"Scheduled due to scheduling hint " + schedulingHint));
			}
		}
	}

	/**
	 * Handles a job that produced no new deltas. If the commit of the job contains
	 * scheduling hints, new jobs are scheduled, otherwise a run-to-exhaustion
	 * trigger is marked as exhausted.
	 */
	private void completeEmptyDeltaJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult) throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);

		// Non-periodic triggers need nothing done when they produce no deltas.
		if (!trigger.isPeriodic()) {
			return;
		}

		CommitDescriptor outputCommit = executionResult.getOutputCommit();

		// This check must stay ahead of the RichCommitDescriptor branch. The rich-commit handling
		// elsewhere excludes rollback-requested commits explicitly, so letting them through here
		// would schedule their hints and pre-announcements.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			// No need to handle these, they just trigger a rollback
			return;
		}

		if (outputCommit instanceof RichCommitDescriptor) {
			RichCommitDescriptor richOutputCommit = (RichCommitDescriptor) outputCommit;
			scheduleJobsFromHints(scheduledJob.getJob(),
					richOutputCommit.getSchedulingHints());
			schedulingHelper.getJobQueue().insertPreAnnouncements(
					richOutputCommit.getSchedulingPreAnnouncements());
		} else {
			// A trigger is marked exhausted only when the commit carries no hints, i.e. it is a
			// plain, non-rich descriptor.
			boolean exhausted = trigger.isRunToExhaustion();

			// If the trigger is run-to-exhaustion, we must take care of the exhaustion
			// state, if it is not run to exhaustion there is nothing more to do
			if (exhausted) {
				periodicJobSupport.markTriggerAsExhausted(scheduledJob.getTriggerName());
			}
		}
	}

	/**
	 * Executes all actions that need to be performed after the completion of a
	 * job. This includes stuff like rollback, updating progress, scheduling
	 * post-revision triggers, ...
	 * 
	 * @return a boolean indicating whether the project was deleted or reanalyzed
	 * @throws TriggerCompilationException
	 *           if a trigger could not be compiled.
	 * @throws StorageException
	 *           if storage access fails.
	 */
	private boolean executePostExecutionSteps(ScheduledJob scheduledJob,
			JobExecutionResult executionResult)
					throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = executionResult.getOutputCommit();

		// The rollback path skips the progress update, post-revision triggers and the post-trigger
		// scheduler action.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(scheduledJob.getJob(), executionResult);
			return false;
		}

		if (RichCommitDescriptor.isScheduleExternalDataTriggers(outputCommit)) {
			scheduleExternalDataTriggers();
		}

		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);
		schedulingHelper.getProgress().updateProgressForCompletedJob(
				scheduledJob.getJob(), trigger, schedulingHelper.getJobQueue(),
				schedulingHelper.getAssignedJobs());

		// Post-revision triggers need a periodic trigger, a non-null commit that is not
		// hints-only, and at least one output delta.
		if (trigger.isPeriodic() && outputCommit != null
				&& !RichCommitDescriptor.isOnlyHints(outputCommit)
				&& !executionResult.getOutputDeltas().isEmpty()) {
			// Only schedule post revision jobs if the commit does not only carry
			// hints and the analysis actually produced deltas.
			schedulePostRevisionTriggers(
					schedulingHelper.getProgress().getAnalysisState(), outputCommit,
					storageLayer);
		}

		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE: {
			return false;
		}

		case DISCARD_PENDING_FUTURE_JOBS: {
			// Jobs up to the output commit (and its hint timestamps per branch) are kept, and
			// later ones are dropped. The periodic jobs are then created again, since the discard
			// may have removed them.
			discardScheduledJobs(outputCommit);

			// Create any periodic jobs required
			periodicJobSupport.schedulePeriodicJobs(0, true);
			return false;
		}

		case DELETE_PROJECT: {
			// A null commit discards every scheduled job on every branch. The true return value
			// tells the caller the project was deleted.
			discardScheduledJobs(null);

			// Note: no data is deleted here, only all scheduled jobs are discarded.
			return true;
		}

		case REANALYZE_PROJECT: {
			performReanalysis();
			return true;
		}

		default:
			throw new AssertionError(
					"Unknown action: " + trigger.getPostTriggerSchedulerAction());
		}
	}

	/** Performs a rollback on request. */
	private void performRequestedRollback(JobDescriptor job,
			JobExecutionResult executionResult) throws StorageException {

		// This is a precondition: the caller routes only RollbackRequestedCommitDescriptor outputs
		// here.
		CCSMAssert.isTrue(
				executionResult.getOutputCommit() instanceof RollbackRequestedCommitDescriptor,
				"Rollbacks may only be requested by commits of class "
						+ RollbackRequestedCommitDescriptor.class.getSimpleName());

		RollbackRequestedCommitDescriptor outputCommit = (RollbackRequestedCommitDescriptor) executionResult
				.getOutputCommit();
		LOGGER.warn("Performing rollback on request of trigger " + job.getTriggerName()
				+ " to " + outputCommit + " in project " + project + ". "
				+ outputCommit.getRollbackReason());

		// The rollback job goes straight into the queue with a fresh id rather than through
		// scheduleJob.
		schedulingHelper.getJobQueue()
				.insertJob(new ScheduledJob(schedulingHelper.getIdGenerator().getNextId(),
						new JobDescriptor(project, RollbackTrigger.class, outputCommit,
								true, outputCommit.getRollbackReason())));

		// Update the analysis state so that no further jobs are executed - instead
		// the rollback should be performed.
		schedulingHelper.getProgress().setAnalysisState(
				EAnalysisState.getAnalysisStateAfterRollback(
						schedulingHelper.getProgress().getAnalysisState()));
	}

	/** Schedules all external data triggers if they are not scheduled yet. */
	private void scheduleExternalDataTriggers() {
		for (BlockTrigger trigger : schedulingHelper.getTriggerCache()
				.getExternalDataTriggers()) {
			// getExternalDataTriggers is filtered again here, so only triggers that report
			// isExternalDataTrigger are scheduled.
			if (!(trigger.isExternalDataTrigger())) {
				// NOOP for other triggers
				continue;
			}

			// Check whether trigger is not already scheduled (for the null commit). We
			// do not want to start the trigger multiple times (eg for several deltas)
			if (!schedulingHelper.getJobQueue().existsJobForCommit(trigger.getName(),
					null)) {
				schedulingHelper.scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK,
						trigger.getName(), null, trigger.isRollbackRelevant(),
						"Scheduled as external data trigger."));
			}
		}
	}

	/**
	 * Schedules all post-revision triggers for the given commit in the given state.
	 * 
	 * @throws StorageException
	 *           if storage access fails.
	 */
	private void schedulePostRevisionTriggers(EAnalysisState currentState,
			CommitDescriptor commit, StorageLayer storageLayer) throws StorageException {
		// Hints are stripped so that post-revision jobs do not schedule the hinted commits again.
		commit = createCleanParentedCommitDescriptor(commit);

		// Open project storage and trigger index
		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(project);
		TriggerIndex triggerIndex = projectStorageSystem
				.openProjectIndex(TriggerIndex.class, null);

		// Start all post revision triggers
		for (Class<? extends PrivilegedTriggerBase> triggerClass : triggerIndex
				.getPostRevisionAnalysisTriggers(currentState)) {
			schedulingHelper.scheduleJob(new JobDescriptor(project, triggerClass, commit,
					"Post revision trigger for commit " + commit));
		}
	}

	/**
	 * Discards all scheduled jobs until the given commit. If no commit is given,
	 * all future jobs are discarded.
	 */
	private void discardScheduledJobs(CommitDescriptor preserveCommit)
			throws StorageException {
		// Execution counts are reset on every discard, whether the commit is null or given.
		periodicJobSupport.resetExecutionCounts();

		// Build map of future progress we must discard
		Map<String, Long> timestampForBranch = buildTimestampForBranchMap(
				preserveCommit);
		for (Map.Entry<String, Long> e : timestampForBranch.entrySet()) {
			schedulingHelper.getProgress().discardFutureProgress(e.getKey(),
					e.getValue());
		}

		// Remove all deltas that have no other job referencing them (that is not an
		// assigned future job that may be discarded)
		Set<Long> deltaIdsToRemove = schedulingHelper.getJobQueue().discardScheduledJobs(
				preserveCommit, timestampForBranch);

		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(new ArrayList<>(deltaIdsToRemove));
		}
	}

	/**
	 * Builds a map of timestamps for each branch that must not be discarded - jobs
	 * on specific branches until that timestamp are not allowed to be discarded,
	 * those on other branches may be. If preserveCommit is null, we must discard
	 * everything, thus the resulting map will be empty.
	 */
	private static Map<String, Long> buildTimestampForBranchMap(
			CommitDescriptor preserveCommit) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (preserveCommit != null) {
			// The preserve commit's own branch is entered first, so hints on the same branch never
			// override its timestamp. Example: preserve main@100 with hints main@200 and dev@50
			// gives {main=100, dev=50}.
			timestampForBranch.put(preserveCommit.getBranchName(),
					preserveCommit.getTimestamp());

			if (preserveCommit instanceof RichCommitDescriptor) {
				RichCommitDescriptor richCommit = (RichCommitDescriptor) preserveCommit;

				for (CommitDescriptor c : richCommit.getSchedulingHints()) {
					// Note: we may have more than one scheduling hint for the same
					// branch, only the first timestamp for a branch is kept.
					timestampForBranch.putIfAbsent(c.getBranchName(), c.getTimestamp());
				}
			}
		}
		// An empty map (null commit) means no branch has a protected timestamp.
		return timestampForBranch;
	}

	/**
	 * Performs a re-analysis of a project. All exhausted triggers are re-enabled,
	 * all scheduled jobs are discarded and the project is recreated from its
	 * configuration. <b>Note:</b> This does not delete any generated analysis
	 * data.
	 * 
	 * @throws TriggerCompilationException
	 *           if a trigger compilation issue occurs.
	 */
	private void performReanalysis()
			throws StorageException, TriggerCompilationException {
		// Remove all scheduled jobs since the project is recreated anyway
		discardScheduledJobs(null);

		periodicJobSupport.clearExhaustedTriggers();

		recreateProject(storageLayer);
	}

	/**
	 * Effectively deletes a project from its index and recreates it from its
	 * configuration. <b>Note:</b> This does not delete any generated analysis
	 * data.
	 */
	private void recreateProject(StorageLayer storageLayer)
			throws StorageException, TriggerCompilationException {
		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(project);

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class,
				null);
		ProjectConfiguration projectConfiguration = metaIndex
				.getValue(ProjectConfiguration.class);

		// Reset the embedded profile so that we start with a clean state.
		projectConfiguration.setEmbeddedProfile(null);

		// Create a transactional storage layer with its own local cache to perform
		// all changes, allowing a rollback in case an error occurs.
		TransactionHandler transactionHandler = new TransactionHandler(
				storageLayer.getStorageCacheProvider(), InMemoryStore::new);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		StorageCacheProvider cacheProvider = StorageCacheRegistry
				.createCacheProvider(messageBroker);
		StorageLayer transactionalStorageLayer = new StorageLayer(
				transactionHandler.decorate(storageLayer.getRawStorageSystemProvider()),
				cacheProvider, messageBroker);
		try {
			// Delete the existing project
			ProjectIndex projectIndex = IndexUtils.openProjectIndex(transactionalStorageLayer);
			// Removal and re-creation share one transaction, so a failed creation does not leave
			// the project deleted.
			projectIndex.removeValue(project);

			// Create a new project from the configuration
			new ProjectCreator(transactionalStorageLayer, specificationLoader,
					Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
							.createProject(projectConfiguration, false, false);

			// If we successfully deleted and recreated the project, we can commit
			// changes
			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project " + projectConfiguration.getName(),
					e);
			// After a rollback the method returns normally, so the caller still reports the
			// project as reanalyzed, even though the old project entry is unchanged.
			transactionHandler.rollback();
		}
	}
}
