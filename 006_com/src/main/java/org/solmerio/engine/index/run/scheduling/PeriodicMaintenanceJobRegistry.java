package org.solmerio.engine.index.run.scheduling;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry for Periodic jobs being run in the 'maintenance' project.</br>
 * It is a singleton.
 */
@SuppressWarnings("deprecation")
public class PeriodicMaintenanceJobRegistry {

	/** Singleton instance */
	private static PeriodicMaintenanceJobRegistry instance;

	/**
	 * Maps periodic triggers to their scheduling pattern.
	 */
	private final PairList<SchedulingPattern, Class<? extends PrivilegedTriggerBase>> scheduledTriggers;

	private PeriodicMaintenanceJobRegistry() {
		scheduledTriggers = new PairList<>();
	}

	/**
	 * Gets the singleton instance of the job registry.
	 */
	public static synchronized PeriodicMaintenanceJobRegistry getInstance() {
		// The method is synchronized, so concurrent first calls cannot create two instances.
		if (instance == null) {
			instance = new PeriodicMaintenanceJobRegistry();
		}
		return instance;
	}

	/**
	 * Adds a periodic trigger to the registry.
	 *
	 * @param cronExpression
	 *            crone expression for scheduling
	 * @param triggerClass
	 *            the trigger class to be scheduled
	 */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// The pattern is parsed at registration, so an invalid cron expression fails here rather
		// than at match time. Duplicates are not rejected: adding the same class twice yields two
		// jobs for every matching time.
		scheduledTriggers.add(new SchedulingPattern(cronExpression), triggerClass);
	}

	/**
	 * Removes the first registration of the given trigger class (the one added first), if there is any.
	 *
	 * @return whether a registration was removed.
	 */
	public synchronized boolean removeFirstScheduledTriggerByClass(Class<? extends PrivilegedTriggerBase> triggerClass) {
		for (int i = 0; i < scheduledTriggers.size(); i++) {
			if (scheduledTriggers.getSecond(i).equals(triggerClass)) {
				scheduledTriggers.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of all scheduled jobs for the given timestamp.
	 */
	public synchronized List<JobDescriptor> getScheduledJobs(long timeMillis) {
		List<JobDescriptor> jobs = new ArrayList<>();

		for (int i = 0; i < scheduledTriggers.size(); i++) {
			// Every pattern matching the timestamp contributes a job, so one call can return
			// several jobs or an empty list.
			if (scheduledTriggers.getFirst(i).match(timeMillis)) {
				// These jobs always target the maintenance project, whatever trigger class is
				// registered.
				jobs.add(new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_NAME,
						scheduledTriggers.getSecond(i), null, null,
						"Scheduled as regular maintenance job."));
			}
		}

		return jobs;
	}
}
