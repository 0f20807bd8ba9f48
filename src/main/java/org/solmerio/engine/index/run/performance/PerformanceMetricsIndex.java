package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Records the load of the worker processes over time: per process and point in time the number of
 * workers, their load, the queued jobs and the revisions completed since the previous record.
 */
@Index(name = PerformanceMetricsIndex.INDEX_NAME)
public class PerformanceMetricsIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "performance-metrics";

	/** Constructor. */
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/** Records the metrics of the given cluster at the given time. */
	public void recordMetrics(long timestamp, WorkerClusterStatus clusterStatus,
			CompletedRevisionSupport completedRevisionSupport) throws StorageException {
		MetricsRecord record = new MetricsRecord(clusterStatus.getWorkerCount(), clusterStatus.getWorkerLoad(),
				clusterStatus.getJobQueueSize(), completedRevisionSupport.obtainAndResetCompletedRevisions());
		store.putWithString(String.format("%020d", timestamp) + ":" + clusterStatus.getProcessId(),
				StorageUtils.serialize(record));
	}

	/** Counts the revisions whose analysis completed, shared by all projects of a process. Thread-safe. */
	public static class CompletedRevisionSupport {

		/** The revisions completed since the last reset. */
		private final AtomicLong completedRevisions = new AtomicLong();

		/** Adds completed revisions. */
		public void recordCompletedRevisions(int count) {
			completedRevisions.addAndGet(count);
		}

		/** Returns the revisions completed since the last call and starts counting anew. */
		public long obtainAndResetCompletedRevisions() {
			return completedRevisions.getAndSet(0);
		}
	}

	/** The metrics of one process at one point in time. */
	private static class MetricsRecord implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The number of workers. */
		private final int workerCount;

		/** The sum of the busy shares of the workers. */
		private final double workerLoad;

		/** The number of queued jobs. */
		private final int jobQueueSize;

		/** The revisions completed since the previous record. */
		private final long completedRevisions;

		/** Constructor. */
		private MetricsRecord(int workerCount, double workerLoad, int jobQueueSize, long completedRevisions) {
			this.workerCount = workerCount;
			this.workerLoad = workerLoad;
			this.jobQueueSize = jobQueueSize;
			this.completedRevisions = completedRevisions;
		}

		/** Returns a readable summary. */
		@Override
		public String toString() {
			return workerCount + " workers, load " + workerLoad + ", " + jobQueueSize + " queued jobs, "
					+ completedRevisions + " completed revisions";
		}
	}
}
