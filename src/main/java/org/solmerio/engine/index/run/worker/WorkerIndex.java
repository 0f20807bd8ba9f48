package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores data shared by the worker processes: the status of the worker cluster of each process,
 * the scheduling filter and the last command sent to the schedulers.
 */
@Index(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "workers";

	/** Key prefix of the cluster status of each process. */
	private static final String CLUSTER_STATUS_PREFIX = "cluster-status:";

	/** Key of the scheduling filter. */
	private static final String SCHEDULING_FILTER_KEY = "scheduling-filter";

	/** Key of the scheduler command. */
	private static final String SCHEDULER_COMMAND_KEY = "scheduler-command";

	/** Constructor. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Returns access to the status of the worker clusters. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		return new WorkerClusterStatusAccess();
	}

	/** Returns access to the scheduling filter (a new, unrestricted filter if none is stored). */
	public ValueAccess<ProjectSchedulingFilter> getSchedulingFilterAccess() {
		return new ValueAccess<ProjectSchedulingFilter>(SCHEDULING_FILTER_KEY) {
			/** {@inheritDoc} */
			@Override
			protected ProjectSchedulingFilter createDefault() {
				return new ProjectSchedulingFilter();
			}
		};
	}

	/** Returns access to the last command sent to the schedulers (null if none). */
	public ValueAccess<ESchedulerCommand> getSchedulerCommandAccess() {
		return new ValueAccess<>(SCHEDULER_COMMAND_KEY);
	}

	/** Access to a single serialized value of the index. */
	public class ValueAccess<T extends Serializable> {

		/** The key of the value. */
		private final String key;

		/** Constructor. */
		private ValueAccess(String key) {
			this.key = key;
		}

		/** Returns the value, or the default value if none is stored. */
		public T get() throws StorageException {
			T value = StorageUtils.deserialize(store.getWithString(key));
			if (value == null) {
				return createDefault();
			}
			return value;
		}

		/** Stores the value. */
		public void set(T value) throws StorageException {
			store.putWithString(key, StorageUtils.serialize(value));
		}

		/** Returns the value used if none is stored (null by default). */
		protected T createDefault() {
			return null;
		}
	}

	/** Access to the status of the worker cluster of each process. */
	public class WorkerClusterStatusAccess {

		/** Stores the status of the cluster (replacing the status stored for its process). */
		public void persistClusterStatus(WorkerClusterStatus status) throws StorageException {
			synchronized (status) {
				store.putWithString(CLUSTER_STATUS_PREFIX + status.getProcessId(), StorageUtils.serialize(status));
			}
		}

		/** Returns the status of the clusters of all processes. */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			List<WorkerClusterStatus> result = new ArrayList<>();
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(CLUSTER_STATUS_PREFIX);
			for (int i = 0; i < entries.size(); i++) {
				WorkerClusterStatus status = StorageUtils.deserialize(entries.getSecond(i));
				result.add(status);
			}
			return result;
		}
	}
}
