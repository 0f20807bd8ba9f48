package org.solmerio.engine.index.run.performance;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the indexes storing performance data of trigger executions: detail entries (when
 * detailed logging is enabled) and an aggregate per trigger.
 */
public abstract class PerformanceIndexBase extends IndexBase {

	/** Key prefix of the detail entries. */
	private static final String DETAIL_PREFIX = "detail:";

	/** Key prefix of the aggregates. */
	private static final String AGGREGATE_PREFIX = "aggregate:";

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		super(store);
	}

	/** Stores a detail entry. */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		String key = DETAIL_PREFIX + String.format("%020d", entry.getStartTimestamp()) + ":"
				+ entry.getTriggerName() + ":" + System.nanoTime();
		store.putWithString(key, StorageUtils.serialize(entry));
	}

	/** Adds the entry to the aggregate of its trigger. */
	public void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		String key = AGGREGATE_PREFIX + entry.getTriggerName();
		store.performWithLock(() -> {
			TriggerPerformanceAggregate aggregate = StorageUtils.deserialize(store.getWithString(key));
			if (aggregate == null) {
				aggregate = new TriggerPerformanceAggregate();
			}
			aggregate.add(entry);
			store.putWithString(key, StorageUtils.serialize(aggregate));
		});
	}

	/** The aggregated performance of all executions of a trigger. */
	public static class TriggerPerformanceAggregate implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The number of executions. */
		private long executionCount;

		/** The total duration in milliseconds. */
		private long totalDurationMillis;

		/** The longest duration in milliseconds. */
		private long maxDurationMillis;

		/** The largest memory allocation of an execution in bytes. */
		private long maxMemoryBytes;

		/** The total number of storage operations. */
		private long totalStorageCalls;

		/** The total time in storage operations in milliseconds. */
		private long totalStorageTimeMillis;

		/** Adds an execution. */
		private void add(PerformanceDetailEntry entry) {
			executionCount += 1;
			totalDurationMillis += entry.getDurationMillis();
			maxDurationMillis = Math.max(maxDurationMillis, entry.getDurationMillis());
			maxMemoryBytes = Math.max(maxMemoryBytes, entry.getMemoryBytes());
			totalStorageCalls += entry.getStorageCalls();
			totalStorageTimeMillis += entry.getStorageTimeMillis();
		}

		/** Returns a readable summary. */
		@Override
		public String toString() {
			return executionCount + " executions, " + totalDurationMillis + " ms total, " + maxDurationMillis
					+ " ms max, " + maxMemoryBytes + " bytes max, " + totalStorageCalls + " storage calls ("
					+ totalStorageTimeMillis + " ms)";
		}
	}
}
