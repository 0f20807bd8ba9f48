/*
 * Runs one scheduled job on the worker's thread and turns the outcome into a JobExecutionResult.
 * Privileged triggers are created by name and run directly, while block triggers are read from the
 * project's trigger index and run through a WorkerBlockExecutor. Both paths write a short worker
 * log, plus a detailed one when warnings or errors occur, to the global index for maintenance
 * projects and to the project's own index otherwise. Critical jobs also get a critical-event
 * entry. Successful runs split each recording store's changes into deltas with fresh ids, write
 * them to the delta index and return store-name/id pairs; executeJob adds storage profiling,
 * memory recording and performance logging around both paths.
 */
package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.performance.IThreadMemoryMonitor;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.RescheduleRequestedException;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Executes jobs within a {@link WorkerThread}. */
/* package */class WorkerJobExecutor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Worker identifier. */
	private final String workerId;

	/** Worker configuration. */
	private final InstanceConfiguration instanceConfiguration;

	/** Storage layer. */
	private final StorageLayer storageLayer;

	/** Delta index. */
	private final DeltaIndex deltaIndex;

	/** Specification loader. */
	private final SpecificationLoader specificationLoader;

	/** Lock provider. */
	private final ILockProvider lockProvider;

	/** Temporary directory. */
	private final File tempDirectory;

	/** Shutdown lock. */
	private final ShutdownLock shutdownLock;

	/** Id generator. */
	private final DurableIdGenerator idGenerator;

	/** Constructor. */
	public WorkerJobExecutor(String workerId, InstanceConfiguration instanceConfiguration,
			StorageLayer storageLayer, DeltaIndex deltaIndex, SpecificationLoader specificationLoader,
			ILockProvider lockProvider, File tempDirectory, ShutdownLock shutdownLock,
			DurableIdGenerator idGenerator) {
		// The executor keeps these collaborators for its whole lifetime; because
		// prepareEnvironment wipes and recreates tempDirectory before every block job, that
		// directory must not be shared with anything else.
		this.workerId = workerId;
		this.instanceConfiguration = instanceConfiguration;
		this.storageLayer = storageLayer;
		this.deltaIndex = deltaIndex;
		this.specificationLoader = specificationLoader;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.shutdownLock = shutdownLock;
		this.idGenerator = idGenerator;
	}

	/** Executes the given job. */
	public JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		LOGGER.info("Worker " + workerId + ": starting job " + scheduledJob.getJob());

		// One start time per job feeds every log entry written below and the duration in the
		// performance entry.
		long startTime = System.currentTimeMillis();

		// use profiling monitor during job execution
		@SuppressWarnings("resource")
		StorageProfiler storageProfiler = new StorageProfiler();
		// logPerformanceData casts to DetailedStorageProfiler under the same flag, so both checks
		// must read the same value or the cast fails.
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			storageProfiler = new DetailedStorageProfiler();
		}

		// Only the triggers receive the decorated layer, so only their storage calls are counted;
		// the log writes in this class go through the undecorated field and are not profiled.
		StorageLayer usedStorageLayer = storageLayer.decorate(storageProfiler);

		// Recording is keyed by the current thread id, and logPerformanceData reads the peak for
		// that same id, so both must run on this thread.
		IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(Thread.currentThread().getId());
		SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();
		try {
			// A trigger type other than PRIVILEGED or BLOCK raises an AssertionError, which the
			// catch below turns into an unrecoverable-error result.
			switch (scheduledJob.getJob().getTriggerType()) {
			case PRIVILEGED:
				return executePrivilegedTrigger(scheduledJob, startTime, usedStorageLayer, profilingMonitor);
			// BLOCK leaves the switch so the block path runs after it, still inside the same try.
			case BLOCK:
				// continue out of switch
				break;
			default:
				throw new AssertionError("Unknown trigger type: " + scheduledJob.getJob().getTriggerType());
			}
			return executeBlockBasedTrigger(scheduledJob, startTime, usedStorageLayer, profilingMonitor);
		} catch (Throwable t) {
			LOGGER.fatal("Had a serious error during trigger execution: " + t.getMessage(), t);
			LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");
			logFatalException(scheduledJob.getJob(), startTime, t);
			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR);
		} finally {
			// Runs after the result is chosen on every path. Storage exceptions are swallowed so
			// they cannot replace that result, but other exceptions would still escape.
			try {
				logPerformanceData(scheduledJob.getJob(), startTime, storageProfiler, profilingMonitor);
			} catch (StorageException e) {
				// Storage exceptions while logging performance data are ignored
			}
		}
	}

	/**
	 * Executes a privileged trigger, handling exceptions and logging the
	 * result.
	 */
	private JobExecutionResult executePrivilegedTrigger(ScheduledJob scheduledJob, long startTime,
			StorageLayer storageLayer, IProfilingMonitor profilingMonitor) throws SolmeRioException {
		// Collects the trigger's messages so their ERROR and WARN counts, and the messages
		// themselves, can go into the worker log.
		RecordingLogger logger = new RecordingLogger();

		try {
			PrivilegedTriggerBase trigger = PrivilegedTriggerBase
					.createTrigger(scheduledJob.getTriggerName());
			// The trigger reports commits through the callback passed to init; only the first
			// reported commit ends up in the result.
			List<CommitDescriptor> outputCommits = new ArrayList<>();

			trigger.init(scheduledJob.getJob(), storageLayer, logger,
					specificationLoader, profilingMonitor, lockProvider,
					instanceConfiguration, outputCommits::add);

			trigger.execute();

			// No reported commit means the scheduling commit is handed on unchanged.
			if (outputCommits.isEmpty()) {
				// by default assume the trigger has currently not changed the trigger commit
				outputCommits.add(scheduledJob.getSchedulingCommit());
			}

			// the changes the trigger hands on are dumped as a block trigger's deltas are
			return new JobExecutionResult(determineSuccessfulResult (trigger), outputCommits.get (0), dumpDeltas(
					trigger.getRecordingStores(), deltaIndex, scheduledJob, BlockTrigger.MAX_OUTPUT_DELTA_SIZE));
		} catch (RescheduleRequestedException t) {
			// This catch must stay before the Throwable catch, which would otherwise swallow the
			// reschedule request. No deltas are dumped on this path.
			return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED);
		} catch (Throwable t) {
			// Logging through the recording logger makes the failure count as an error in the
			// worker log written in the finally block.
			logger.error("Trigger execution failed badly: " + t.getMessage(), t);
			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR);
		} finally {
			// Both log writes run on success, reschedule and failure alike. A StorageException
			// thrown here replaces the chosen result and reaches the catch in executeJob.
			logCriticalEvent(scheduledJob.getJob(), startTime);
			logPrivilegedTriggerResult(scheduledJob.getJob(), startTime, logger);
		}
	}
	
	/**
	 * Only DELETE_PROJECT changes the outcome. Any other action, REANALYZE_PROJECT included,
	 * yields COMPLETED_SUCCESSFULLY.
	 */
	private static JobExecutionResult.EJobResult determineSuccessfulResult (ITrigger trigger) {

		if (trigger.getPostTriggerSchedulerAction() == EPostTriggerSchedulerAction.DELETE_PROJECT) {
			return JobExecutionResult.EJobResult.COMPLETED_WITH_PROJECT_DELETION;
		}

		return JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY;

	}

	/** Logs a critical event. */
	private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
		// Only jobs flagged as critical get a critical-event entry.
		if (!job.isCritical()) {
			return;
		}

		String projectName = job.getProjectName();

		// The counts and input delta size are fixed at zero because this entry records only that
		// the job ran and when.
		CriticalEventShortWorkerLog shortLog = new CriticalEventShortWorkerLog(workerId, projectName,
				job.getTriggerName(), startTime, System.currentTimeMillis(), 0, 0, 0, job
						.getSchedulingCommit(), 0, job.getSchedulingReason());

		// Maintenance pseudo-projects have no project storage system, so their entries go to the
		// global index.
		if (SchedulingConstants.isMaintenance(projectName)) {
			storageLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class).insertWorkerLog(
					shortLog);
		} else {
			ProjectCriticalEventWorkerLogIndex index = storageLayer.openProjectStorageSystem(
					projectName).openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null);
			index.insertWorkerLog(shortLog);
		}
	}

	/** Logs the result of a privileged trigger execution. */
	private void logPrivilegedTriggerResult(JobDescriptor job, long startTime, RecordingLogger logger)
			throws StorageException {
		// Delete and reanalyze jobs write no result log at all, neither short nor detailed.
		if (SchedulingConstants.isDeleteOrReanalyze(job)) {
			return;
		}

		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);

		// make sure log entry has some commit
		CommitDescriptor commit = job.getSchedulingCommit();
		// A null commit is replaced by an unbranched descriptor with value 1, the same fallback
		// that logFatalException uses.
		if (commit == null) {
			commit = CommitDescriptor.createUnbranchedDescriptor(1L);
		}

		DetailedWorkerLog detailedLog = null;
		// A detailed log is written only when errors or warnings occurred; it is marked
		// FAILED_GRACEFULLY even when there were only warnings.
		if (errorCount > 0 || warningCount > 0) {
			detailedLog = new DetailedWorkerLog(startTime, logger.getMessages(), EInstanceState.FAILED_GRACEFULLY,
					null, job.getSchedulingReason());
		}

		String project = job.getProjectName();
		// Failed processors and input delta size are zero because a privileged trigger has
		// neither.
		ShortWorkerLog shortWorkerLog = new ShortWorkerLog(workerId, project,
				job.getTriggerName(), startTime, System.currentTimeMillis(), 0, errorCount, warningCount,
				commit, 0);

		insertWorkerLogIntoIndex(project, shortWorkerLog, detailedLog);
	}

	/** Inserts a worker log into the appropriate index for the project name. */
	private void insertWorkerLogIntoIndex(String project, ShortWorkerLog shortWorkerLog,
			DetailedWorkerLog detailedLog) throws StorageException {
		// Uses the same maintenance-versus-project routing as logCriticalEvent, but with the
		// worker log indexes.
		if (SchedulingConstants.isMaintenance(project)) {
			storageLayer.openGlobalIndex(WorkerLogIndex.class)
					.insertWorkerLog(shortWorkerLog, detailedLog);
		} else {
			storageLayer.openProjectStorageSystem(project)
					.openProjectIndex(ProjectWorkerLogIndex.class, null)
					.insertWorkerLog(shortWorkerLog, detailedLog);
		}
	}

	/** Executes a block based trigger. */
	private JobExecutionResult executeBlockBasedTrigger(ScheduledJob scheduledJob, long startTime,
			StorageLayer storageLayer, IProfilingMonitor profilingMonitor) throws SolmeRioException,
			IOException, DriverException, TriggerCompilationException {
		String projectName = scheduledJob.getProjectName();
		String triggerName = scheduledJob.getTriggerName();

		// The trigger's source is looked up by name in the project's TriggerIndex; a missing entry
		// aborts the job before any environment setup.
		String trigger = storageLayer.openProjectStorageSystem(projectName).openProjectIndex(
				TriggerIndex.class, null).getValue(triggerName);
		if (trigger == null) {
			throw new SolmeRioException("Job references invalid trigger: " + triggerName);
		}

		// The temp directory is wiped and recreated before the trigger runs, so no files survive
		// from the previous job.
		SchemaAwareStorageSystem projectStorageSystem = prepareEnvironment(scheduledJob.getJob(),
				storageLayer);

		// Run the trigger
		WorkerBlockExecutor executor = new WorkerBlockExecutor(scheduledJob, trigger,
				tempDirectory, deltaIndex, projectStorageSystem);
		executor.setProfilingMonitor(profilingMonitor);
		// The project and global storage systems both come from the decorated layer, so all
		// trigger storage access is profiled.
		executor.execute(specificationLoader, projectStorageSystem, storageLayer.openGlobalStorageSystem());

		// Log the result

		logCriticalEvent(scheduledJob.getJob(), startTime);
		// The logs are written before the state check below, so failed runs are logged too.
		storeLogAndStatistics(scheduledJob.getJob(), startTime, executor);

		// This prevents the scheduler from shutting down the worker while it
		// dumps deltas
		shutdownLock.enterNoShutdownRegion();

		CommitDescriptor outputCommit = executor.getCommit();

		// A run that did not end in RUN_SUCCESSFULLY still hands on its commit, but no deltas are
		// dumped for it.
		if (executor.getConfigInstance().getState() != EInstanceState.RUN_SUCCESSFULLY) {
			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR, outputCommit);
		}

		// Dump deltas
		PairList<String, Long> outputDeltas = null;
		// A null commit or a rollback request skips dumping; the result then reports success with
		// null output deltas.
		if (outputCommit != null && !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
			outputDeltas = dumpDeltas(executor.recordingStores, deltaIndex, scheduledJob, 
					executor.trigger.getMaxOutputDeltaSize());
		}

		return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, outputCommit,
				outputDeltas);
	}

	/** Prepares the worker environment for executing the job. */
	private SchemaAwareStorageSystem prepareEnvironment(JobDescriptor job, StorageLayer storageLayer)
			throws IOException, StorageException {
		// Cleaning first and then ensuring the directory exists works whether or not the directory
		// is already there.
		WorkerThread.cleanTempDir(tempDirectory);
		FileSystemUtils.ensureDirectoryExists(tempDirectory);
		return storageLayer.openProjectStorageSystem(job.getProjectName());
	}

	/** Stores the worker log entries for an executed block based trigger. */
	private void storeLogAndStatistics(JobDescriptor job, long startTime, WorkerBlockExecutor executor)
			throws AssertionError, StorageException {

		// The null check is made before getState is called on configInstance below.
		ProcessorInstance configInstance = executor.getConfigInstance();
		CCSMAssert.isNotNull(configInstance);

		// count errors and warnings
		int warningCount = 0;
		int errorCount = 0;

		List<LoggingEventTransport> loggingEvents = executor.getLoggingEvents();
		// FATAL and ERROR both count as errors, and levels without a case are ignored. For
		// example, events WARN, ERROR, FATAL, INFO give errorCount 2 and warningCount 1.
		for (LoggingEventTransport event : loggingEvents) {
			switch (event.getLevel()) {
			case FATAL:
			case ERROR:
				errorCount += 1;
				break;
			case WARN:
				warningCount += 1;
				break;
			}
		}

		// count failed instances
		int failedProcessors = 0;
		// Only one processor instance is checked, so failedProcessors is either 0 or 1.
		if (EInstanceState.FAILED_STATES.contains(configInstance.getState())) {
			failedProcessors += 1;
		}

		writeLog(job, startTime, executor.getInputDeltaSize(), executor.getInputDeltas(), configInstance
				.getState(), warningCount, errorCount, failedProcessors, loggingEvents);
	}

	/** Writes the short and, if necessary, the detailed worker log into the database */
	private void writeLog(JobDescriptor job, long startTime, int inputDeltaSize,
			List<KeyDelta> inputDeltas, EInstanceState instanceState, int warningCount, int errorCount,
			int failedProcessors, List<LoggingEventTransport> loggingEvents) throws StorageException {
		// create short log entry
		ShortWorkerLog shortLog = new ShortWorkerLog(workerId, job.getProjectName(), job
				.getTriggerName(), startTime, System.currentTimeMillis(), failedProcessors, errorCount,
				warningCount, job.getSchedulingCommit(), inputDeltaSize);

		// create detailed entry, if necessary
		DetailedWorkerLog detailedLog = null;
		// The input deltas are kept only when there was a failure or an error. For example, 0
		// failed, 0 errors and 3 warnings still gives a detailed log, but without input deltas.
		if (failedProcessors > 0 || errorCount > 0 || warningCount > 0) {
			if (failedProcessors == 0 && errorCount == 0) {
				inputDeltas = null;
			}
			// The detailed entry reuses the short log's timestamp so the two entries share it.
			detailedLog = new DetailedWorkerLog(shortLog.getTimestamp(), loggingEvents, instanceState,
					inputDeltas, job.getSchedulingReason());
		}

		insertWorkerLogIntoIndex(job.getProjectName(), shortLog, detailedLog);
	}

	/** Dumps a delta for each store. */
	private PairList<String, Long> dumpDeltas(PairList<String, RecordingStore> recordingStores, DeltaIndex deltaIndex,
			ScheduledJob scheduledJob, int maxDeltaSize) throws StorageException {
		// Maps each store name to a delta id; a store appears once for each piece its delta was
		// split into.
		PairList<String, Long> outputDeltas = new PairList<>();
		PairList<Long, KeyDelta> deltasToWrite = new PairList<>();

		for (int i = 0; i < recordingStores.size(); ++i) {
			// Stores with no changes are skipped and consume no id.
			KeyDelta baseDelta = recordingStores.getSecond(i).obtainDelta();
			if (baseDelta.isEmpty()) {
				continue;
			}

			// Each piece gets its own id. For example, a store whose delta splits into 3 pieces
			// adds 3 ids and 3 pairs with the same store name, in split order.
			for (KeyDelta delta : baseDelta.split(maxDeltaSize)) {
				CCSMAssert.isTrue(delta.size() > 0, "Obtained empty delta");
				long deltaId = idGenerator.getNextId();

				deltasToWrite.add(deltaId, delta);
				outputDeltas.add(recordingStores.getFirst(i), deltaId);
			}
		}

		// All pieces are written in one batch after every id has been assigned, and the write is
		// skipped when nothing changed.
		if (!deltasToWrite.isEmpty()) {
			deltaIndex.putDeltas(deltasToWrite);
		}

		// The guard avoids building the message string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Output job: " + scheduledJob.getJob() + " ("
					+ scheduledJob.getInputDeltaStoreNames() + " -> "
					+ outputDeltas.extractFirstList());
		}
		return outputDeltas;
	}

	/**
	 * Writes the worker log for a fatal error.
	 */
	private void logFatalException(JobDescriptor job, long startTime, Throwable t)
			throws StorageException {
		// The whole stack trace becomes the message of a single FATAL event.
		LoggingEventTransport loggingEvent = new LoggingEventTransport("FATAL",
				StringUtils.obtainStackTrace(t), ELogLevel.FATAL, System.currentTimeMillis());

		// make sure log entry has some commit
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			commit = CommitDescriptor.createUnbranchedDescriptor(1L);
		}

		// Marked FAILED_BADLY and without input deltas, unlike the graceful failure state used for
		// privileged triggers.
		DetailedWorkerLog detailedLog = new DetailedWorkerLog(startTime, Collections
				.singletonList(loggingEvent), EInstanceState.FAILED_BADLY, null, job
				.getSchedulingReason());

		String project = job.getProjectName();
		// Exactly one error is recorded, matching the single FATAL event.
		ShortWorkerLog shortWorkerLog = new ShortWorkerLog(workerId, project,
				job.getTriggerName(), startTime, System.currentTimeMillis(), 0, 1, 0, commit, 0);

		insertWorkerLogIntoIndex(project, shortWorkerLog, detailedLog);
	}

	/** Logs the performance log entry into the corresponding storage. */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
			SectionProfilingMonitor profilingMonitor) throws StorageException {
		// Projects being deleted or reanalyzed get no performance entry.
		if (!shouldLogPerformanceData(job)) {
			return;
		}

		PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(job.getProjectName(),
				storageLayer);

		// Maintenance projects have no progress index, so they are always recorded as live
		// analysis.
		EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;

		if (!SchedulingConstants.isMaintenance(job.getProjectName())) {
			analysisState = storageLayer.openProjectStorageSystem(job.getProjectName())
					.openProjectIndex(ProjectAnalysisProgressIndex.class, null).getAnalysisState();
		}

		// The entry holds the duration in milliseconds, this thread's peak memory and the
		// profiler's call count and time, taken after the job and its logs completed.
		PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState, job.getTriggerName(),
				job.getProjectName(), workerId, job.getSchedulingCommit(), startTime,
				System.currentTimeMillis() - startTime,
				IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().getId()),
				storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());
		profilingMonitor.appendToEntry(entry);

		// Per-store detail entries are stored only in detailed mode, while the aggregate is always
		// updated.
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			entry.setStoreOperationStatisticsByStore(((DetailedStorageProfiler) storageProfiler)
					.getOperationStatisticsByStore());
			performanceIndex.addDetailEntry(entry);
		}
		performanceIndex.updateAggregate(entry);
	}

	/**
	 * Returns whether the given job's results should be reflected in the corresponding project's
	 * performance statistics
	 */
	private static boolean shouldLogPerformanceData(JobDescriptor job) {
		// Block-based jobs are always included.
		if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
			return true;
		}

		// A fresh trigger instance is created only to read its post-trigger action; delete and
		// reanalyze actions are excluded, and a trigger that fails to compile is not logged.
		try {
			EPostTriggerSchedulerAction postTriggerSchedulerAction = PrivilegedTriggerBase
					.createTrigger(job.getTriggerName()).getPostTriggerSchedulerAction();
			return postTriggerSchedulerAction != EPostTriggerSchedulerAction.DELETE_PROJECT
					&& postTriggerSchedulerAction != EPostTriggerSchedulerAction.REANALYZE_PROJECT;
		} catch (TriggerCompilationException e) {
			return false;
		}
	}
}
