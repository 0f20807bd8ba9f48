package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The worker threads of this process, which schedule and execute the analysis jobs of all projects.
 * Started embedded in the server process (see {@link #runEmbedded}).
 */
public class WorkerCluster extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the id generator for job ids, shared by all processes. */
	private static final String JOB_ID_GENERATOR_NAME = "job-ids";

	/** The number of worker threads. */
	private final int numWorkers;

	/** The configuration of this instance. */
	private final InstanceConfiguration instanceConfiguration;

	/** The id of this process. */
	private final String processId;

	/** The worker threads. */
	private final List<WorkerThread> workerThreads = new ArrayList<>();

	/** Constructor. */
	public WorkerCluster(int numWorkers, InstanceConfiguration instanceConfiguration, String processId) {
		this.numWorkers = numWorkers;
		this.instanceConfiguration = instanceConfiguration;
		this.processId = processId;
	}

	/**
	 * Creates and starts the worker threads. If they cannot be created, the process is shut down.
	 */
	@Override
	protected void startDemons() {
		try {
			DurableIdGenerator idGenerator = storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
					.createDistributedDurableIdGenerator(JOB_ID_GENERATOR_NAME);
			SchedulingData schedulingData = new SchedulingData(storageLayer, specLoader, idGenerator, numWorkers);
			WorkerClusterStatus clusterStatus = new WorkerClusterStatus(processId);
			for (int i = 0; i < numWorkers; i++) {
				workerThreads.add(new WorkerThread(processId + "-" + i, clusterStatus, instanceConfiguration,
						storageLayer, specLoader, lockProvider, schedulingData, idGenerator, this::wakeUpWorkers));
			}
		} catch (StorageException e) {
			LOGGER.fatal("Could not start the worker threads: " + e.getMessage(), e);
			ShutdownManager.getInstance().shutdown(1);
			return;
		}
		for (WorkerThread thread : workerThreads) {
			thread.start();
		}
		LOGGER.info("Started " + numWorkers + " worker threads in process " + processId);
	}

	/** Wakes up sleeping workers, e.g. because a new job has been queued. */
	private void wakeUpWorkers() {
		for (WorkerThread thread : workerThreads) {
			thread.interruptIfPossible();
		}
	}
}
