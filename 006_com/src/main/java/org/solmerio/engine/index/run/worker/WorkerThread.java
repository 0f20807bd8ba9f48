package org.solmerio.engine.index.run.worker;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.JobCompletionSupport;
import org.solmerio.engine.index.run.scheduling.ProjectDiscoveryHelper;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingData;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A worker thread, running forever to execute indexing and analysis jobs
 * assigned to projects. To achieve this, every thread periodically extracts a
 * project-specific job assigned to its projects and executes that job. At the
 * end of the job, the results are written to the relevant indexes.
 * <p>
 * After jobs have been scheduled for all projects, the thread introduces a
 * brief waiting pause before re-attempting job search.
 * <p>
 * To ensure shutdown safety, every job ends by leaving the no-shutdown region
 * of the {@link ShutdownLock} if it is still inside it.
 */
public class WorkerThread extends ShutdownManagerAwareThread {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether to log all scheduler activities as profiling information. */
	public static final boolean LOG_PERFORMANCE_DETAILS = Boolean
			.getBoolean("com.melnevo.log_performance_details");

	/** Whether to log scheduler-specific profiling information. */
	private static final boolean LOG_SCHEDULER_PERFORMANCE_DETAILS = LOG_PERFORMANCE_DETAILS
			&& Boolean.getBoolean("com.melnevo.log_scheduler_performance_details");

	/** Maximum time to sleep in milliseconds */
	private static final int MAX_SLEEP_TIME_MILLIS = 200;

	/** ID of this worker */
	private final String workerId;

	/** Status data of the entire cluster */
	private final WorkerClusterStatus clusterStatus;

	/** Status data of this specific worker thread */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** Provides durable IDs for jobs. */
	private final DurableIdGenerator idGenerator;

	/** The configuration of the current instance */
	private final InstanceConfiguration instanceConfiguration;

	/** The directory used to temporarily store job input files */
	private final File tempDirectory;

	/**
	 * Indicates that the worker thread is allowed to be interrupted if still
	 * sleeping.
	 */
	private boolean mayBeInterrupted = false;

	/**
	 * Lock for entering and exiting shutdown region at the begin and end of every
	 * job.
	 */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/**
	 * Time to sleep before re-attempting job search. This value is increased
	 * exponentially whenever no job was found.
	 */
	private long sleepDelayMillis = 1;

	/** Layer providing access to the entire storage. */
	private final StorageLayer storageLayer;

	/** The worker index. */
	private final WorkerIndex workerIndex;

	/** The delta index. */
	private final DeltaIndex deltaIndex;

	/** The project index. */
	private final ProjectIndex projectIndex;

	/** The performance metrics index. */
	private final PerformanceMetricsIndex performanceMetricsIndex;

	/** The specification loader. */
	private final SpecificationLoader specificationLoader;

	/** Persistent lock provider. */
	private final ILockProvider lockProvider;

	/** Manages scheduling data across all projects. */
	private final SchedulingData schedulingData;

	/** Helps with storing scheduling-related profiling information. */
	private final WorkerThreadProfilingHelper profilingHelper;

	/** A request to wake up the worker after a job has been enqueued. */
	private final Runnable workerWakeupAction;

	/** Constructor */
	public WorkerThread(String workerId, WorkerClusterStatus clusterStatus,
			InstanceConfiguration instanceConfiguration, StorageLayer storageLayer,
			SpecificationLoader specificationLoader, ILockProvider lockProvider, SchedulingData schedulingData,
			DurableIdGenerator idGenerator, Runnable workerWakeupAction) throws StorageException {
		// Daemon, so this endlessly looping thread never keeps the JVM alive on its own.
		setName("Melnevo Worker " + workerId);
		setDaemon(true);

		this.workerId = workerId;
		this.clusterStatus = clusterStatus;
		threadStatus = clusterStatus.createThreadStatus(workerId);
		this.instanceConfiguration = instanceConfiguration;
		this.storageLayer = storageLayer;
		workerIndex = storageLayer.openGlobalIndex(WorkerIndex.class);
		deltaIndex = storageLayer.openGlobalIndex(DeltaIndex.class);
		projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class);
		performanceMetricsIndex = storageLayer.openGlobalIndex(PerformanceMetricsIndex.class);
		this.specificationLoader = specificationLoader;
		this.lockProvider = lockProvider;
		this.schedulingData = schedulingData;
		this.idGenerator = idGenerator;
		this.workerWakeupAction = workerWakeupAction;
		profilingHelper = new WorkerThreadProfilingHelper(workerId, threadStatus, storageLayer);
		// Priority 4 is one below Thread.NORM_PRIORITY (5), so request-handling threads at normal
		// priority are favoured over analysis work.
		setPriority(4);
		// One subdirectory per worker ID keeps job input files of different workers apart.
		tempDirectory = new File(FileSystemUtils.getTmpDir(), workerId);
		try {
			FileSystemUtils.ensureDirectoryExists(tempDirectory);
		} catch (IOException e) {
			// Construction continues after this failure; the shutdown request is what stops
			// further use of the missing directory.
			LOGGER.fatal("Could not create temporary directory " + tempDirectory + ": " + e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}
		// Registered even when creation failed; cleanTempDir only deletes if the path is actually
		// a directory.
		ShutdownManager.getInstance().addShutdownHook(() -> cleanTempDir(tempDirectory));
	}

	/** See class documentation. */
	@Override
	public void loop() {
		// Blocks the whole iteration until a valid license exists, so no scheduling or job
		// execution happens without one.
		waitForValidLicense();

		threadStatus.getOverallBusyTimer().beginBusyPhase();
		// Throwable is caught so one failing iteration never ends the thread; the sleep delay then
		// keeps its previous value.
		try {
			sleepDelayMillis = determineNewSleepDelay(performWork(), sleepDelayMillis);
		} catch (Throwable t) {
			LOGGER.error("Fatal error in worker thread: " + t.getMessage(), t);
		}
		threadStatus.getOverallBusyTimer().beginWaitingPhase();
		// The flag is read and written under this monitor, so interruptIfPossible can only
		// interrupt during the sleep window and never during job execution.
		synchronized (this) {
			mayBeInterrupted = true;
		}

		// Zero after an iteration with work, so the next job search starts immediately.
		ThreadUtils.sleep(sleepDelayMillis);

		synchronized (this) {
			mayBeInterrupted = false;
		}
		// Clear interrupted flag if it terminated the sleep
		Thread.interrupted();
	}

	/**
	 * Returns the new delay to use for sleeping between loop() calls based on
	 * whether there was work to do.
	 */
	@VisibleForTesting
	protected long determineNewSleepDelay(boolean hadWork, long sleepDelay) {
		// Any work resets the delay to 0 so follow-up jobs are picked up without pause.
		if (hadWork) {
			return 0;
		}

		// If there was no work, we double the sleep time
		return Math.min(MAX_SLEEP_TIME_MILLIS, 2 * Math.max(5, sleepDelay));
	}

	/**
	 * This method is supposed to be called from the outside (i.e. by the server
	 * thread) to signal that a new job might be available for execution. In this
	 * case, a previous sleeping cycle can be aborted.
	 */
	public void interruptIfPossible() {
		synchronized (this) {
			if (mayBeInterrupted) {
				interrupt();
			}
		}
	}

	/**
	 * Performs all worker activities. Returns true iff there was work to do.
	 */
	private boolean performWork() {
		boolean hadWork = false;
		threadStatus.getSchedulingTimer().beginBusyPhase();

		// Discovery runs first so projects it adds are already included in this iteration's
		// periodic scheduling and job search.
		if (schedulingData.isProjectDiscoveryNeeded()) {
			runProjectDiscovery();
			hadWork = true;
		}

		if (schedulingData.isProgressReportingNeeded()) {
			runProgressReporting();
			hadWork = true;
		}

		// One scheduling pass per pending tick, so several due ticks are all processed before the
		// job search.
		for (int tick : schedulingData.getPeriodicSchedulingTicks()) {
			runPeriodicJobScheduling(tick);
			hadWork = true;
		}

		// At most one job is returned, see findNextJobs.
		List<ScheduledJob> extractedJobs = findNextJobs();

		// Only discovery, reporting, scheduling and job search count as scheduling time; job
		// execution is timed separately.
		threadStatus.getSchedulingTimer().beginWaitingPhase();

		if (!extractedJobs.isEmpty()) {
			hadWork = true;

			for (ScheduledJob job : extractedJobs) {
				boolean deleted = processJob(job);

				// A deleted project's scheduling data has been invalidated, so neither progress
				// publishing nor a wakeup is done for it.
				if (!deleted) {
					publishJobProgress(job.getProjectName());

					// Completing a job may enqueue follow-up jobs, so the wakeup lets them be
					// picked up without waiting for a sleep to end.
					workerWakeupAction.run();
				}
			}
		}

		return hadWork;
	}

	/**
	 * Instantiates all projects configured by the specification (which are then
	 * periodically scheduled).
	 */
	private void runProjectDiscovery() {
		profilingHelper.startPhase("project discovery", null);

		try {
			new ProjectDiscoveryHelper(projectIndex, schedulingData, lockProvider).runProjectDiscovery();
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Reports the cluster status to allow the UI to indicate progress. */
	private void runProgressReporting() {
		profilingHelper.startPhase("progress reporting", null);

		try {
			clusterStatus.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());
			workerIndex.getWorkerClusterStatusAccess().persistClusterStatus(clusterStatus);
			performanceMetricsIndex.recordMetrics(System.currentTimeMillis(), clusterStatus,
					schedulingData.getCompletedRevisionSupport());
		} catch (StorageException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/**
	 * Runs periodic job scheduling for the given tick count for all projects.
	 */
	private void runPeriodicJobScheduling(int tick) {
		profilingHelper.startPhase("periodic job scheduling", null);

		// Project-specific periodic job scheduling
		schedulingData.runOnAllProjects(projectData -> {
			projectData.runWithPeriodicJobSupport(periodicJobSupport -> {
				try {
					periodicJobSupport.schedulePeriodicJobs(tick, false);
				} catch (StorageException e) {
					// This project ID stays set until the next startPhase, so the error log and
					// the phase's detail entry refer to it.
					profilingHelper.setProjectId(projectData.getProjectId());
					profilingHelper.reportError(e);
				}
			});
		});

		// Newly scheduled periodic jobs should not wait for a sleeping worker's backoff.
		workerWakeupAction.run();
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/**
	 * Attempts to find the next job to execute. In case there is no job available,
	 * the returned list is empty.
	 * <p>
	 * Iterate over all projects and check whether there is a job for execution on
	 * one of the projects. Stop the search after the first successful extraction.
	 */
	private List<ScheduledJob> findNextJobs() {
		profilingHelper.startPhase("job search", null);

		List<ScheduledJob> extractedJobs = new ArrayList<>();

		/* Obtain the current scheduling filter. */
		ProjectSchedulingFilter filter;
		try {
			filter = workerIndex.getSchedulingFilterAccess().get();
		} catch (StorageException e1) {
			profilingHelper.reportError(e1);
			// Without a filter no project is searched; the empty list counts as no work and lets
			// backoff grow.
			return extractedJobs;
		}

		// One attempt more than there are projects; the loop stops as soon as one job has been
		// extracted.
		int maxAttempts = schedulingData.getProjectCount() + 1;
		for (int i = 0; i < maxAttempts; i++) {
			if (!extractedJobs.isEmpty()) {
				break;
			}

			Optional<ProjectSchedulingData> projectSchedulingData = schedulingData.getNextUnlockedProject(filter,
					i == 0);
			if (projectSchedulingData.isPresent()) {
				projectSchedulingData.get().runWithSchedulingHelper(schedulingHelper -> {
					try {
						schedulingHelper.extractAndAssignNextAssignableJob().ifPresent(extractedJobs::add);
					} catch (StorageException | TriggerCompilationException e) {
						profilingHelper.setProjectId(schedulingHelper.getProject());
						profilingHelper.reportError(e);
					}
				});
			}
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);

		return extractedJobs;
	}

	/**
	 * Processes a single job. Returns true when the whole project was deleted
	 * during processing.
	 */
	private boolean processJob(ScheduledJob scheduledJob) {
		profilingHelper.startPhase("job execution", scheduledJob.getProjectName());
		threadStatus.startTask(scheduledJob.getProjectName(), scheduledJob.getTriggerName(),
				scheduledJob.getSchedulingCommit());

		try {
			return processJobWithoutErrorHandling(scheduledJob);
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
			// False means the project still exists, so progress is still published and other
			// workers are woken.
			return false;
		} finally {
			// Runs on every exit path, including unchecked exceptions, so a job that entered the
			// no-shutdown region can never keep it held and block shutdown.
			if (shutdownLock.isInNoShutdownRegion()) {
				shutdownLock.exitNoShutdownRegion();
			}

			// Job execution is never persisted as a scheduling detail entry, regardless of
			// LOG_SCHEDULER_PERFORMANCE_DETAILS.
			profilingHelper.endPhase(false);
		}
	}

	/** Implementation of {@link #processJob(ScheduledJob)} without error handling. */
	private boolean processJobWithoutErrorHandling(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		JobExecutionResult executionResult = executeJob(scheduledJob);

		if (executionResult.isDeleted()) {
			// Completion is skipped for deleted projects; their scheduling data must not be used
			// further.
			schedulingData.invalidateProject(scheduledJob.getProjectName());
			// Exit immediately if this was a project deletion
			return true;
		}

		// May recreate scheduling data for a project invalidated since the job was extracted.
		schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectName())
				.runWithPeriodicJobSupport(periodicJobSupport -> {
					try {
						JobCompletionSupport jobCompletionSupport = new JobCompletionSupport(
								scheduledJob.getProjectName(), deltaIndex, periodicJobSupport, storageLayer,
								specificationLoader);
						if (jobCompletionSupport.completeJob(scheduledJob, executionResult)) {
							// A true result means the project's scheduling data is stale and must
							// be rebuilt.
							schedulingData.invalidateProject(scheduledJob.getProjectName());
						}
					} catch (StorageException | TriggerCompilationException e) {
						// Persistence failures are only logged; the job is still treated as
						// processed and the method returns false.
						LOGGER.error("Critical error while persisting results for job " + scheduledJob.getJob() + ": "
								+ e.getMessage(), e);
					}
				});

		return false;
	}

	/** Extracted to enable unit testing of {@link #processJob(ScheduledJob)}. */
	@VisibleForTesting
	protected JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		return new WorkerJobExecutor(workerId, instanceConfiguration, storageLayer, deltaIndex, specificationLoader,
				lockProvider, tempDirectory, shutdownLock, idGenerator).executeJob(scheduledJob);
	}

	/** Publishes progress for the given job. */
	private void publishJobProgress(String projectId) {
		profilingHelper.startPhase("job progress update", projectId);

		try {
			schedulingData.getOrCreateProjectSchedulingData(projectId).runWithProjectProgressPublisher(
					publisher -> {
						try {
							// Publishing errors are logged here, while failures obtaining the
							// scheduling data go to the outer handler.
							publisher.publishProgress();
						} catch (StorageException e1) {
							LOGGER.error("Failure during publishing of project progress: " + e1.getMessage(), e1);
						}
					});
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Recursively deletes all contents of the temporary directory. */
	/* package */ static void cleanTempDir(File tempDirectory) {
		if (tempDirectory.isDirectory()) {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/**
	 * Suspends the current worker thread until a valid license has been entered.
	 */
	private void waitForValidLicense() {
		boolean loggedMissingLicense = false;
		LicenseManager licenseManager = LicenseManager.getInstance();
		// The license is re-read on each check, so a license entered meanwhile ends the wait
		// within about 10 seconds.
		while (licenseManager.getLicense() == null || !licenseManager.getLicense().isValid()) {
			threadStatus.startTask(null, "Waiting for valid license", null);
			// Logged once per wait rather than every 10 seconds.
			if (!loggedMissingLicense) {
				LOGGER.error("No valid license. No analyses will be executed anymore.");
				loggedMissingLicense = true;
			}
			ThreadUtils.sleep(10000L);
		}
	}

}
