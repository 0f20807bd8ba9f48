package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The status of the worker threads of one process: what each thread is doing, how busy the
 * threads are and how many jobs are queued. Persisted regularly so the status of all processes
 * can be shown.
 */
public class WorkerClusterStatus implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the process the workers run in. */
	private final String processId;

	/** The status of each worker thread. */
	private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** The number of queued jobs at the last {@link #prepareDataForPersistence(int)}. */
	private int jobQueueSize = 0;

	/**
	 * The sum of the busy fractions (0 to 1) of all threads since the previous
	 * {@link #prepareDataForPersistence(int)}.
	 */
	private double workerLoad = 0;

	/** Constructor. */
	public WorkerClusterStatus(String processId) {
		this.processId = processId;
	}

	/** Creates and registers the status of a new worker thread. */
	public synchronized WorkerThreadStatus createThreadStatus(String workerId) {
		WorkerThreadStatus status = new WorkerThreadStatus(workerId);
		threadStatuses.add(status);
		return status;
	}

	/**
	 * Updates the summary values before the status is persisted: stores the given job queue size
	 * and computes the worker load from the busy times of the threads since the last call.
	 */
	public synchronized void prepareDataForPersistence(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;
		double load = 0;
		for (WorkerThreadStatus status : threadStatuses) {
			load += status.getOverallBusyTimer().obtainBusyFractionAndReset();
		}
		workerLoad = load;
	}

	/** Returns the id of the process the workers run in. */
	public String getProcessId() {
		return processId;
	}

	/** Returns the sum of the busy fractions (0 to 1) of all threads. */
	public synchronized double getWorkerLoad() {
		return workerLoad;
	}

	/** Returns the number of worker threads. */
	public synchronized int getWorkerCount() {
		return threadStatuses.size();
	}

	/** Returns the number of queued jobs. */
	public synchronized int getJobQueueSize() {
		return jobQueueSize;
	}

	/** Returns the status of each worker thread. */
	public synchronized List<WorkerThreadStatus> getThreadStatuses() {
		return new ArrayList<>(threadStatuses);
	}

	/** Measures which share of the time a thread was busy. */
	public static class BusyTimer implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Start of the current measurement period. */
		private long periodStartMillis = System.currentTimeMillis();

		/** Start of the current busy phase, or -1 if waiting. */
		private long busySinceMillis = -1;

		/** Busy time in the current period, not counting the current busy phase. */
		private long busyMillis = 0;

		/** Starts a busy phase. */
		public synchronized void beginBusyPhase() {
			if (busySinceMillis < 0) {
				busySinceMillis = System.currentTimeMillis();
			}
		}

		/** Ends a busy phase. */
		public synchronized void beginWaitingPhase() {
			if (busySinceMillis >= 0) {
				busyMillis += System.currentTimeMillis() - busySinceMillis;
				busySinceMillis = -1;
			}
		}

		/** Returns the busy share (0 to 1) of the time since the last call and starts a new period. */
		/* package */ synchronized double obtainBusyFractionAndReset() {
			long now = System.currentTimeMillis();
			long busy = busyMillis;
			if (busySinceMillis >= 0) {
				busy += now - busySinceMillis;
				busySinceMillis = now;
			}
			long total = now - periodStartMillis;
			periodStartMillis = now;
			busyMillis = 0;
			if (total <= 0) {
				return 0;
			}
			return Math.min(1, busy / (double) total);
		}
	}

	/** The status of a single worker thread. */
	public static class WorkerThreadStatus implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The id of the worker. */
		private final String workerId;

		/** The project of the current task, if any. */
		private String projectName;

		/** The name of the current task, if any. */
		private String taskName;

		/** The commit of the current task, if any. */
		private CommitDescriptor commit;

		/** When the current task started. */
		private long startTimestamp = System.currentTimeMillis();

		/** Measures the time the thread is busy at all. */
		private final BusyTimer overallBusyTimer = new BusyTimer();

		/** Measures the time the thread spends scheduling. */
		private final BusyTimer schedulingTimer = new BusyTimer();

		/** Constructor. */
		private WorkerThreadStatus(String workerId) {
			this.workerId = workerId;
		}

		/** Records that the thread started the given task (project and commit may be null). */
		public synchronized void startTask(String projectName, String taskName, CommitDescriptor commit) {
			this.projectName = projectName;
			this.taskName = taskName;
			this.commit = commit;
			startTimestamp = System.currentTimeMillis();
		}

		/** Records that the thread has no current task. */
		public synchronized void clear() {
			startTask(null, null, null);
		}

		/** Returns the project of the current task, or null. */
		public synchronized String getProjectName() {
			return projectName;
		}

		/** Returns the name of the current task, or null. */
		public synchronized String getTaskName() {
			return taskName;
		}

		/** Returns the commit of the current task, or null. */
		public synchronized CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns when the current task (or idle phase) started. */
		public synchronized long getStartTimestamp() {
			return startTimestamp;
		}

		/** Returns the timer measuring the time the thread is busy at all. */
		public BusyTimer getOverallBusyTimer() {
			return overallBusyTimer;
		}

		/** Returns the timer measuring the time the thread spends scheduling. */
		public BusyTimer getSchedulingTimer() {
			return schedulingTimer;
		}
	}
}
