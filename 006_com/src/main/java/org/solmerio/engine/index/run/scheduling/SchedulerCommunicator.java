package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service class for communication with scheduler, including scheduler commands.
 */
public class SchedulerCommunicator {

	/** Name of the channel for receiving scheduler commands. */
	/* package */static final String COMMAND_CHANNEL = "scheduler-commands";

	/** Sends a scheduler command to the scheduler using the given message broker. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command) {
		// The command is sent as its enum constant name, so renaming a constant changes the
		// message the receiver sees.
		messageBroker.sendMessage(COMMAND_CHANNEL, command.name());
	}

	/**
	 * Adds the job to the list of externally scheduled jobs of the job's project.
	 */
	public static void scheduleExternalJob(StorageLayer storageLayer, JobDescriptor job) throws StorageException {
		// The progress index is chosen by the job's project name, so maintenance jobs land in the
		// maintenance project's index.
		AnalysisProgressIndexBase progressIndex = IndexUtils.openProgressIndex(job.getProjectName(),
				storageLayer);
		scheduleExternalJob(progressIndex, storageLayer.getMessageBroker(), job);
	}

	/**
	 * Adds the job to the list of externally scheduled jobs in the given progress index.
	 */
	public static void scheduleExternalJob(AnalysisProgressIndexBase progressIndex, IMessageBroker messageBroker,
			JobDescriptor job) throws StorageException {
		// "externallyScheduledJobs" is the list name used to find these jobs. A new list handle is
		// created on every call and the job is appended to it.
		progressIndex.<JobDescriptor> createDistributedDurableList(
				"externallyScheduledJobs",
				messageBroker).add(job);
	}

	/** Schedules an externally started trigger for the given project */
	public static void scheduleExternallyStartedTrigger(StorageLayer storageLayer, String projectId,
			String triggerName) throws StorageException {
		AnalysisProgressIndexBase progressIndex = IndexUtils.openProgressIndex(projectId, storageLayer);
		scheduleExternallyStartedTrigger(progressIndex, storageLayer.getMessageBroker(),
				triggerName);
	}

	/** Schedules an external/privileged trigger */
	private static void scheduleExternallyStartedTrigger(AnalysisProgressIndexBase progressIndex,
			IMessageBroker messageBroker, String triggerName) throws StorageException {
		// This separate list holds bare trigger names, with no job descriptor.
		progressIndex.<String> createDistributedDurableList(
				"externallyScheduledTriggers", messageBroker)
				.add(triggerName);
	}

	/**
	 * Schedules a maintenance trigger by creating the necessary job descriptor and submitting it to the externally scheduled list
	 */
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
			String schedulingReason, StorageLayer storageLayer) throws StorageException {
		// Delegates with a null trigger parameter.
		scheduleMaintenanceTrigger(triggerClass, null, schedulingReason, storageLayer);
	}

	/**
	 * Schedules a maintenance trigger by creating the necessary job descriptor and submitting it to the externally scheduled list. Allows to specify a trigger parameter.
	 */
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
			String parameter, String schedulingReason, StorageLayer storageLayer) throws StorageException {
		// The job is always created for the maintenance project, whichever class is passed.
		JobDescriptor job = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_NAME,
				triggerClass, null, parameter, schedulingReason);
		scheduleExternalJob(storageLayer, job);
	}

}
