package org.solmerio.engine.index.run;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * This class implements functionality shared between all index run processes.
 */
public abstract class IndexRunnableBase {

	/** Sleep interval when an error occurred. */
	private static final int ERROR_SLEEP_SECONDS = 10;

	/** Log4j logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Single storage layer */
	protected StorageLayer storageLayer;

	/** SolmeRio worker index */
	protected WorkerIndex workerIndex;

	/** SolmeRio project index */
	protected ProjectIndex projectIndex;

	/** SolmeRio delta index */
	protected DeltaIndex deltaIndex;

	/** SolmeRio critical event worker log index */
	protected CriticalEventWorkerLogIndex globalCriticalEventWorkerLogIndex;

	/** Global worker log index */
	private WorkerLogIndex globalWorkerLogIndex;

	/** Loader for specifications. */
	protected SpecificationLoader specLoader;

	/** Lock provider */
	protected ILockProvider lockProvider;

	/**
	 * Starts an instance embedded into a VM that already has the repository open in
	 * read-write mode.
	 */
	public void runEmbedded(StorageLayer storageLayer, ILockProvider lockProvider) throws StorageException {
		// Uses a fresh loader with no specifications preloaded.
		this.runEmbedded(new SpecificationLoader(), storageLayer, lockProvider);
	}

	/**
	 * Starts an instance embedded into a VM that already has the repository open in
	 * read-write mode and has loaded some specifications.
	 */
	public void runEmbedded(SpecificationLoader specLoader, StorageLayer storageLayer, ILockProvider lockProvider)
			throws StorageException {
		this.lockProvider = lockProvider;
		// All fields are set before startDemons, so the threads a subclass starts there can read
		// them.
		setRootStorageSystem(storageLayer);
		this.specLoader = specLoader;
		startDemons();
		LOGGER.info("Successfully started " + this.getClass().getSimpleName());
	}

	/** Loads all indexes in global partition */
	/* package */ void setRootStorageSystem(StorageLayer storageLayer) throws StorageException {
		this.storageLayer = storageLayer;

		// The global partition is opened once, and all global indexes come from it.
		SchemaAwareStorageSystem globalPartition = this.storageLayer.openGlobalStorageSystem();
		// All global indexes are opened with a null history access option.
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		deltaIndex = globalPartition.openGlobalIndex(DeltaIndex.class, null);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class, null);
		globalCriticalEventWorkerLogIndex = globalPartition
				.openGlobalIndex(CriticalEventWorkerLogIndex.class, null);
		// Kept private and reachable only through getGlobalWorkerLogIndex.
		globalWorkerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class, null);
	}

	/** Starts demon threads */
	protected abstract void startDemons();

	/** Returns the respective project storage system */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectName) throws StorageException {
		return storageLayer.openProjectStorageSystem(projectName);
	}

	/**
	 * Returns the trigger index for the given project name. The caller must be
	 * holding the lock for this project.
	 */
	protected TriggerIndex openTriggerIndex(String projectName) throws StorageException {
		// No lock is taken here; the caller must already hold the project lock.
		return getProjectStorageSystem(projectName).openProjectIndex(TriggerIndex.class, null);
	}

	/**
	 * Returns the {@link ProjectWorkerLogIndex} for the given project name.
	 */
	protected final ProjectWorkerLogIndex getWorkerLogIndex(String projectName) throws StorageException {
		// A null or empty name fails before any storage is opened.
		CCSMAssert.isNotEmpty(projectName, "Parameter 'projectName' must not be empty");
		return getProjectStorageSystem(projectName).openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Returns the {@link WorkerLogIndex} for the global worker log.
	 */
	protected final WorkerLogIndex getGlobalWorkerLogIndex() {
		return globalWorkerLogIndex;
	}

	/**
	 * Utility method for reacting to an error. This sleeps for 10 seconds and logs
	 * an error message.
	 */
	public static void errorSleep() {
		LOGGER.error("Sleeping for " + ERROR_SLEEP_SECONDS + " seconds and retrying.");
		// 10 seconds × 1000 = 10000 ms, and this blocks the calling thread for that time.
		ThreadUtils.sleep(ERROR_SLEEP_SECONDS * 1000L);
	}

}
