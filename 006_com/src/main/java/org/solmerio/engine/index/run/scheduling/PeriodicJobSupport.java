package org.solmerio.engine.index.run.scheduling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class to handle the scheduling of periodic jobs. This contains all
 * functionality that is necessary to schedule jobs based on triggers' periodic
 * specifications. It handles the case that some triggers are scheduled
 * externally.
 */
public class PeriodicJobSupport {

	/**
	 * Name of the distributed durable list containing all externally scheduled
	 * triggers.
	 * 
	 * See {@link #externallyScheduledTriggers}.
	 */
	/* package */ static final String EXTERNALLY_SCHEDULED_TRIGGERS_LIST = "externallyScheduledTriggers";

	/**
	 * Name of the distributed durable list containing all externally scheduled
	 * jobs.
	 * 
	 * See {@link #externallyScheduledJobs}.
	 */
	public static final String EXTERNALLY_SCHEDULED_JOBS_LIST = "externallyScheduledJobs";

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Interval in seconds for checking periodic jobs for dead repository
	 * connectors.
	 */
	private static final long DEAD_CONNECTOR_CHECK_SECONDS = 60L;

	/** The project for which the index is maintained */
	private final String project;

	/**
	 * Contains the names of all the triggers that must no longer be scheduled.
	 * When a trigger is marked as exhausted, its name is inserted into this
	 * set.
	 */
	private final DurableSet<String> nonScheduledTriggers;

	/**
	 * List of all triggers that are scheduled periodically by an external
	 * process.
	 */
	private final DurableDistributedList<String> externallyScheduledTriggers;

	/**
	 * List of all jobs that have been scheduled by an external process.
	 */
	private final DurableDistributedList<JobDescriptor> externallyScheduledJobs;

	/**
	 * Keeps track of how often periodic triggers have been scheduled
	 */
	private final DurableCounterSet<String> periodicExecutionCounts;

	/** {@link SchedulingHelper} instance */
	private final SchedulingHelper schedulingHelper;

	/** The {@link StorageLayer} */
	private final StorageLayer storageLayer;

	/** Constructor */
	public PeriodicJobSupport(String project, AnalysisProgressIndexBase progressIndex,
			SchedulingHelper schedulingHelper, StorageLayer storageLayer) throws StorageException {
		this.project = project;
		this.nonScheduledTriggers = progressIndex.createLocalDurableSet("nonScheduledTriggers");
		this.externallyScheduledTriggers = progressIndex.createDistributedDurableList(
				EXTERNALLY_SCHEDULED_TRIGGERS_LIST, storageLayer.getMessageBroker());
		this.externallyScheduledJobs = progressIndex.createDistributedDurableList(EXTERNALLY_SCHEDULED_JOBS_LIST,
				storageLayer.getMessageBroker());
		this.periodicExecutionCounts = progressIndex.createLocalDurableCounterSet("periodicExecutionCounts");
		this.schedulingHelper = schedulingHelper;
		this.storageLayer = storageLayer;
	}

	/**
	 * Processes {@link #externallyScheduledJobs} and {@link #externallyScheduledTriggers} and
	 * schedules jobs for the periodic triggers.
	 * 
	 * @param force
	 *            If set to true, the trigger's period is ignored. Otherwise,
	 *            jobs are scheduled periodically or if the trigger was
	 *            scheduled externally.
	 */
	public void schedulePeriodicJobs(long seconds, boolean force) throws StorageException {

		// jobs that have been requested via the project-internal messaging
		// system
		externallyScheduledJobs.getAllAndClear().forEach(schedulingHelper::scheduleJob);

		// Externally requested jobs are scheduled before this check, so maintenance projects get
		// them too. Everything below is skipped for maintenance projects.
		if (SchedulingConstants.isMaintenance(project)) {
			schedulePeriodicMaintenanceTriggers(seconds);
			return;
		}
		// If we encounter no previous periodic executions. This implies that
		// we encounter this run for the first time. Thus, enforce that we
		// scheduled all triggers based on the counters.
		if (periodicExecutionCounts.getTotal() == 0) {
			// With seconds at 0, every "seconds % period == 0" test holds. On the first run this
			// schedules every periodic trigger and runs the dead-connector check.
			seconds = 0;
		}

		// Regularly check for dead connectors
		if ((seconds % DEAD_CONNECTOR_CHECK_SECONDS) == 0) {
			checkForDeadRepositoryConnectors();
		}

		// The list is drained here. Names that do not match a periodic trigger are left in the
		// local set and dropped.
		Set<String> externallyScheduledTriggers = new HashSet<>(this.externallyScheduledTriggers.getAllAndClear());

		for (BlockTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			// remove() reports whether the trigger was requested, and consumes the request so it
			// counts only once.
			boolean isExternallyScheduled = externallyScheduledTriggers.remove(trigger.getName());

			if (shouldBeScheduledForPeriod(trigger, seconds, force, isExternallyScheduled)) {
				// The count is incremented before scheduling, and it feeds the period lookup on
				// later runs.
				periodicExecutionCounts.inc(trigger.getName(), 1);
				schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getProject(), ETriggerType.BLOCK,
						trigger.getName(), null, trigger.isRollbackRelevant(), "Scheduled as periodic job."));
			}
		}
	}

	/**
	 * Schedules all the periodic maintenance jobs, once per minute.
	 * 
	 * Contrary to the regular scheduling, this method simply schedules all jobs
	 * in order and does not perform any scheduling checks.
	 */
	private void schedulePeriodicMaintenanceTriggers(long seconds) throws StorageException {
		// Maintenance triggers only run at whole minutes, for example at 60 or 120 but not at 90.
		if (seconds % 60 != 0) {
			return;
		}

		ScheduleOptionUtils.getOptionScheduledJobs(System.currentTimeMillis(), storageLayer)
				.forEach(schedulingHelper::scheduleJob);

		PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(System.currentTimeMillis())
				.forEach(schedulingHelper::scheduleJob);

	}

	/**
	 * Check whether any repository connector has died. This is done by checking
	 * for commit tree nodes in the {@link ECommitTreeNodeState#SCHEDULED
	 * scheduled} state that have an adjusted timestamp. If any are found, a
	 * rollback is scheduled.
	 */
	private void checkForDeadRepositoryConnectors() throws StorageException {
		// This check is skipped while a job with a non-null scheduling commit is running or ready.
		if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady()) {
			// Do not check for dead repository connectors while a
			// non-null commit scheduling job is running or while there is
			// one ready for execution.
			return;
		}

		Map<String, Long> rollbackMap = new HashMap<>();
		Set<String> storesWithDeadEntries = new HashSet<>();

		IndexUtils.listCommitTrees(storageLayer.openProjectStorageSystem(project)).forEach((storeName, commitTree) -> {
			for (CommitTreeNode node : commitTree.getAllNodes()) {
				// A node should be scheduled if its in scheduled state and has
				// an adjusted timestamp.
				boolean jobShouldBeScheduled = node.getState() == ECommitTreeNodeState.SCHEDULED
						&& node.getAdjustedTimestamp().isPresent();
				if (jobShouldBeScheduled) {
					// Per branch, keep the timestamp right before the earliest
					// scheduled entry.
					rollbackMap.merge(node.getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1,
							Math::min);
					storesWithDeadEntries.add(storeName);
				}
			}
		});

		// A single rollback job covers all affected branches, and its reason lists the affected
		// stores.
		if (!rollbackMap.isEmpty()) {
			String reason = "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
			RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
					CollectionUtils.map(rollbackMap.entrySet(),
							entry -> new CommitDescriptor(entry.getKey(), entry.getValue())),
					reason);

			schedulingHelper.scheduleJob(new JobDescriptor(project, RollbackTrigger.class, schedulingCommit, true,
					reason));
		}
	}

	/**
	 * Returns whether the trigger should be scheduled depending on the provided
	 * seconds.
	 */
	private boolean shouldBeScheduledForPeriod(BlockTrigger trigger, long seconds, boolean force,
			boolean isExternallyScheduled) {
		if (!trigger.isPeriodic()) {
			return false;
		}

		// The period depends on how often the trigger has already run, so it can change between
		// executions.
		boolean isRegularlyScheduled = seconds % trigger.getPeriodSeconds(
				periodicExecutionCounts.getValue(trigger.getName())) == 0;
		// Any one of force, an external request or the regular period is enough to go on. The
		// checks below apply in all three cases.
		if (!force && !isExternallyScheduled && !isRegularlyScheduled) {
			return false;
		}

		if (nonScheduledTriggers.contains(trigger.getName())) {
			return false;
		}

		// An existing job for this trigger with a null commit blocks a new one. The last argument
		// differs for external requests.
		if (schedulingHelper.existsJob(trigger.getName(), null, !isExternallyScheduled)) {
			return false;
		}

		// Triggers that are not rollback relevant are also blocked when the existsJob check with
		// true as its last argument finds a job.
		return trigger.isRollbackRelevant() || !schedulingHelper.existsJob(trigger.getName(), null, true);
	}

	/**
	 * Mark a trigger as exhausted. This implies that the scheduling of periodic
	 * jobs stops for the corresponding trigger.
	 * 
	 * @param triggerName
	 *            Name of the trigger that has no produced outgoing commits.
	 */
	public void markTriggerAsExhausted(String triggerName) {
		LOGGER.info("Marking trigger " + triggerName + " as exhausted");
		// The set is durable, so the trigger stays unscheduled across restarts until
		// clearExhaustedTriggers is called.
		nonScheduledTriggers.add(triggerName);
	}

	/** Clear the information about all exhausted triggers. */
	public void clearExhaustedTriggers() {
		nonScheduledTriggers.clear();
	}

	/** Reset execution counts. */
	public void resetExecutionCounts() {
		periodicExecutionCounts.clear();
	}

	public String getProject() {
		return project;
	}

	/** Returns the {@link SchedulingHelper} instance. */
	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}
}
