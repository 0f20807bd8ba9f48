package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Keeps data necessary for scheduling database and worker workloads, grouped by project. The data is stored fully
 * in-memory, but can be re-initialized at any time. <b>This data should be used only by the scheduler and may not be
 * accessed directly by jobs running on the worker.</b>
 */
public class SchedulingData {

	/** Interval (ms) after which project discovery message should be sent. */
	private static final long PROJECT_DISCOVERY_INTERVAL_MILLIS = DateUtils.minutesToMilliseconds(1);

	/** The interval for progress reporting. */
	private static final long PROGRESS_REPORTING_INTERVAL_MILLIS = 1000;

	/** Object for locking project data creation. */
	private final Object creationLock = new Object();

	/** Map with project schedule data. */
	private final Map<String, ProjectSchedulingData> projectData = Collections.synchronizedMap(new HashMap<>());

	/** The project data for quicker iteration. Only mutated - not replaced. */
	private final List<ProjectSchedulingData> projectDataList = new ArrayList<>();

	/** Index of the next project in {@link #projectDataList} to consider (round-robin). */
	private int projectDataListIndex = 0;

	/** The storage layer. */
	private final StorageLayer storageLayer;

	/** The specification loader. */
	private final SpecificationLoader specificationLoader;

	/** The number of local workers within the storage daemon. */
	private final int localWorkerCount;

	/** The time (ms) when the last project discovery was issued. */
	private long lastProjectDiscoveryTimestamp = 0;

	/** Lock for last project discovery data. */
	private final Object lastProjectDiscoveryLock = new Object();

	/** The time (ms) when the last periodic scheduling job was triggered. */
	private long lastPeriodicSchedulingTimestamp = 0;

	/** Lock for last periodic scheduling data. */
	private final Object lastPeriodicSchedulingLock = new Object();

	/** The time (ms) when the last progress data was reported. */
	private long lastProgressReportingTimestamp = 0;

	/** Lock for progress reporting data. */
	private final Object lastProgressReportingLock = new Object();

	/** Generator generating IDs for jobs that are unique over worker restarts. */
	private final DurableIdGenerator idGenerator;

	/** Tracks completed revisions; shared by all projects. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport = new PerformanceMetricsIndex.CompletedRevisionSupport();

	/** Constructor. */
	public SchedulingData(StorageLayer storageLayer, SpecificationLoader specificationLoader,
			DurableIdGenerator idGenerator, int localWorkerCount) {
		this.storageLayer = storageLayer;
		this.specificationLoader = specificationLoader;
		this.idGenerator = idGenerator;
		this.localWorkerCount = localWorkerCount;

		// The listener is registered at construction, so discovery resets work from the first
		// message onward.
		registerProjectDiscoveryListener(storageLayer);
	}

	/** Registers a listener that forces project discovery on scheduler commands and alias changes. */
	private void registerProjectDiscoveryListener(StorageLayer storageLayer) {
		IMessageListener listener = command -> {
			synchronized (lastProjectDiscoveryLock) {
				// Resetting to 0 makes the next isProjectDiscoveryNeeded() return true, because
				// the current time is far more than one interval past 0.
				lastProjectDiscoveryTimestamp = 0;
			}
		};

		// Any message on this channel triggers the same reset, whatever its content.
		storageLayer.getMessageBroker().registerListener("scheduler-commands", listener);

		// Alias changes in the global alias cache also force discovery, so renamed or re-aliased
		// projects are picked up without waiting a full minute.
		String aliasChannel = StorageCacheProvider.buildMessageChannelId("__global__",
				ProjectIndex.AliasCache.class);
		storageLayer.getMessageBroker().registerListener(aliasChannel, listener);
	}

	/**
	 * Returns the {@link ProjectSchedulingData} for the given project, creating it if it does not exist yet.
	 */
	public ProjectSchedulingData getOrCreateProjectSchedulingData(String projectId)
			throws StorageException, TriggerCompilationException {

		// double checked locking
		ProjectSchedulingData result = projectData.get(projectId);
		// Fast path without creationLock; projectData is a synchronized map, so the read itself is
		// consistent.
		if (result != null) {
			return result;
		}

		synchronized (creationLock) {
			// Re-check under the lock so that two threads racing on the same new project create
			// only one instance.
			result = projectData.get(projectId);
			if (result == null) {
				// If construction throws, nothing is added to the map or the list, and a later
				// call retries.
				result = new ProjectSchedulingData(projectId, storageLayer, specificationLoader, idGenerator,
						completedRevisionSupport);
				projectData.put(projectId, result);
				// The list has its own lock, which readers of the list also take; map and list
				// must hold the same projects.
				synchronized (projectDataList) {
					projectDataList.add(result);
				}
			}
			return result;
		}
	}

	/**
	 * Runs an action on all projects managed by this scheduling data. Projects that are partially locked are
	 * considered last.
	 */
	public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
		List<ProjectSchedulingData> projects;
		// Copy under the lock so the action runs without holding it; projects added after the copy
		// are not visited in this call.
		synchronized (projectDataList) {
			// build shallow copy;
			projects = new ArrayList<>(projectDataList);
		}
		List<ProjectSchedulingData> secondRun = new ArrayList<>();
		for (ProjectSchedulingData project : projects) {
			// The lock state is read once here; a project that becomes locked later is still
			// handled in the first pass.
			if (project.isPartiallyLocked()) {
				secondRun.add(project);
			} else {
				action.accept(project);
			}
		}
		for (ProjectSchedulingData project : secondRun) {
			action.accept(project);
		}
	}

	/**
	 * Returns whether project auto-discovery should be triggered based on
	 * {@link #PROJECT_DISCOVERY_INTERVAL_MILLIS} - if it returns true, it also updates the internal project discovery
	 * time stamp as a side effect. Thus, calling this twice in sequence makes no sense.
	 */
	public boolean isProjectDiscoveryNeeded() {
		return checkTimeHasPassed(PROJECT_DISCOVERY_INTERVAL_MILLIS, () -> lastProjectDiscoveryTimestamp,
				timestamp -> lastProjectDiscoveryTimestamp = timestamp, lastProjectDiscoveryLock);
	}

	/**
	 * Helper method to implement interval functionality. The interval is given by <code>amountOfTimePassed</code> in ms
	 * and the time of next invocation of this method after an interval has passed will update the interval.
	 *
	 * @param amountOfTimePassed
	 *            the amount of ticks (in ms) that need to pass for the method to return true
	 * @param lastTimestampGetter
	 *            supplies the stored time stamp for this instance
	 * @param lastTimestampSetter
	 *            stores the current time stamp if needed
	 * @param lock
	 *            lock object
	 * @return true, after an amount of time <code>amountOfTimePassed</code> has passed, false otherwise
	 */
	private static boolean checkTimeHasPassed(long amountOfTimePassed, Supplier<Long> lastTimestampGetter,
			Consumer<Long> lastTimestampSetter, Object lock) {
		// The time is read before the lock, and the comparison is strict. With an interval of 1000
		// and a stored 5000, a now of 6000 gives false and 6001 gives true.
		long now = System.currentTimeMillis();
		synchronized (lock) {
			if (now - lastTimestampGetter.get() > amountOfTimePassed) {
				lastTimestampSetter.accept(now);
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the second ticks for which periodic jobs should be scheduled. The ticks represent the time relative to
	 * the Java epoch (in seconds). Ticks are spaced out by one second and go up to the current time. If no tick has
	 * passed since the last call of this method, the method returns an empty list, while sub-second intervals might
	 * lead to a list containing one item with the current second as in {@link System#currentTimeMillis()}.
	 */
	public List<Integer> getPeriodicSchedulingTicks() {
		long now = System.currentTimeMillis();
		// Returns early when the stored time and now fall in the same second; for example, 12300
		// and 12999 both give second 12.
		if (lastPeriodicSchedulingTimestamp / 1000 == now / 1000) {
			return Collections.emptyList();
		}

		List<Integer> ticks = new ArrayList<>();
		synchronized (lastPeriodicSchedulingLock) {
			// On the first call, or after forcePeriodicSchedulingOnNextRun(), the value is set to
			// now - 1. With a now of 12500 the loop adds nothing, and only tick 12 is returned
			// below.
			if (lastPeriodicSchedulingTimestamp <= 0) {
				lastPeriodicSchedulingTimestamp = now - 1;
			}
			// Emits one tick per full second elapsed. A stored 10400 and a now of 13100 yield 11
			// and 12 here, then 13 below.
			while (lastPeriodicSchedulingTimestamp + 1000 <= now) {
				lastPeriodicSchedulingTimestamp += 1000;
				ticks.add((int) (lastPeriodicSchedulingTimestamp / 1000));
			}
			// The exact current time is stored, so the next call measures whole seconds from now
			// rather than from the last tick boundary.
			lastPeriodicSchedulingTimestamp = now;
			int lastTick = (int) (lastPeriodicSchedulingTimestamp / 1000);
			// Avoids a duplicate when the loop already ended on the current second. A stored 10000
			// and a now of 12000 yield 11 and 12, and 12 is not added again.
			if (ticks.isEmpty() || lastTick != CollectionUtils.getLast(ticks)) {
				ticks.add(lastTick);
			}
		}
		return ticks;
	}

	/** Forces periodic scheduling on next run, by resetting its time stamp. */
	public void forcePeriodicSchedulingOnNextRun() {
		// The next call then takes the first-call path and returns at least the current second.
		lastPeriodicSchedulingTimestamp = 0;
	}

	/**
	 * Returns whether progress should be reported again, based on {@link #PROGRESS_REPORTING_INTERVAL_MILLIS} - if it
	 * returns true, it also updates the internal progress report time stamp as a side effect. Thus, calling this twice
	 * in sequence makes no sense.
	 */
	public boolean isProgressReportingNeeded() {
		return checkTimeHasPassed(PROGRESS_REPORTING_INTERVAL_MILLIS, () -> lastProgressReportingTimestamp,
				timestamp -> lastProgressReportingTimestamp = timestamp, lastProgressReportingLock);
	}

	/** Returns the amount of projects we currently hold scheduling data for. */
	public int getProjectCount() {
		return projectData.size();
	}

	/**
	 * Returns the next schedulable project that is not partially locked. On the first call, the maintenance project is
	 * preferred as long as at most half the local worker count (at least one) maintenance jobs are running.
	 * <p>
	 * Otherwise, the projects are iterated round-robin, starting after the project returned last, and the first
	 * schedulable, unlocked project is returned.
	 */
	public Optional<ProjectSchedulingData> getNextUnlockedProject(ProjectSchedulingFilter schedulingFilter,
			boolean firstCall) {
		// The maintenance project is only preferred on the first call; later calls within the same
		// round use round-robin only.
		if (firstCall && projectData.containsKey("##maintenance##")) {
			ProjectSchedulingData maintenanceProject = projectData.get("##maintenance##");
			if (shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter)) {
				return Optional.of(maintenanceProject);
			}
		}

		synchronized (projectDataList) {
			// maintain index
			if (projectDataListIndex >= projectDataList.size()) {
				projectDataListIndex = 0;
			}

			// Each project is visited at most once per call, and an empty list returns empty. The
			// index advances past skipped projects too, so the next call starts after the returned
			// project.
			for (int i = 0; i < projectDataList.size(); i++) {
				ProjectSchedulingData result = projectDataList.get(projectDataListIndex);
				projectDataListIndex = (projectDataListIndex + 1) % projectDataList.size();
				if (schedulingFilter.isSchedulable(result.getProjectId()) && !result.isPartiallyLocked()) {
					return Optional.of(result);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Helper method deciding if we should prefer executing a maintenance job. This happens if the max. number of
	 * running maintenance jobs has not been reached and the maintenance project is unlocked and schedulable.
	 */
	private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject, ProjectSchedulingFilter filter) {
		if (!maintenanceProject.isPartiallyLocked() && filter.isSchedulable("##maintenance##")) {
			int runningMaintenanceJobs = maintenanceProject.getAssignedJobCount();

			// At most half the local workers, but never fewer than one. 5 workers give 2, while 1
			// or 0 workers give 1.
			int maxMaintenanceJobs = Math.max(1, localWorkerCount / 2);
			return runningMaintenanceJobs < maxMaintenanceJobs;
		}
		return false;
	}

	/**
	 * Ensures meta-data is present for all valid projects in our internal list of projects. Removes the remaining
	 * projects that no longer exist and are thus unused.
	 */
	public void synchronizeProjects(Set<String> expectedProjects)
			throws StorageException, TriggerCompilationException {
		for (String projectId : expectedProjects) {
			// Projects whose index schema is not stored yet are not created. If they are already
			// known, they are kept, because they are still expected.
			if (isProjectReady(projectId)) {
				getOrCreateProjectSchedulingData(projectId);
			}
		}

		synchronized (projectDataList) {
			// remove all known but no longer existent projects
			for (ProjectSchedulingData projectEntry : projectDataList) {
				if (!expectedProjects.contains(projectEntry.getProjectId())) {
					projectData.remove(projectEntry.getProjectId());
				}
			}

			// The list is rebuilt from the map, so its order follows the map's iteration order and
			// the round-robin position no longer refers to the same project.
			projectDataList.clear();
			projectDataList.addAll(projectData.values());
		}
	}

	/**
	 * Returns true, iff the project with the given ID is ready to be used with. This is trivially the case for the
	 * maintenance project while any other project is ready iff its index schema is stored.
	 */
	private boolean isProjectReady(String projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return true;
		}

		IStorageSystem projectStorageSystem = storageLayer.openRawProjectStorageSystem(projectId);
		// A project counts as ready once the "_meta" store of its raw storage system holds an
		// IndexSchema value.
		return new MetaIndex(projectStorageSystem.openStore("_meta")).getValue(IndexSchema.class) != null;
	}

	/**
	 * Returns whether any project has assigned jobs or non-periodic jobs scheduled.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		// The list lock is held while each project is queried, so the list cannot change mid-scan.
		synchronized (projectDataList) {
			for (ProjectSchedulingData project : projectDataList) {
				if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns the size of the job queue across all projects.
	 */
	public int getOverallJobQueueSize() {
		synchronized (projectDataList) {
			return projectDataList.stream().mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
		}
	}

	/** Returns the completed revision support shared by all projects. */
	public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
		return completedRevisionSupport;
	}

	/**
	 * Invalidates/deregisters a single project from this instance.
	 */
	public void invalidateProject(String projectId) {
		synchronized (projectDataList) {
			// Removing from the map first also tells whether the project was known; otherwise the
			// list scan is skipped.
			if (projectData.remove(projectId) != null) {
				// only do the more expensive operation if necessary
				projectDataList.removeIf(projectData -> projectId.equals(projectData.getProjectId()));
			}
		}
	}
}
