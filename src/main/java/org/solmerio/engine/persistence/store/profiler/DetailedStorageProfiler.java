package org.solmerio.engine.persistence.store.profiler;

import java.util.Map;
import java.util.TreeMap;

/** Storage profiler that also counts the calls per store. */
public class DetailedStorageProfiler extends StorageProfiler {

	/** Number of calls by store (storage system and store name). */
	private final Map<String, Long> callsByStore = new TreeMap<>();

	/** {@inheritDoc} */
	@Override
	protected void recordCall(String storePath, long startNanos) {
		super.recordCall(storePath, startNanos);
		synchronized (callsByStore) {
			callsByStore.merge(storePath, 1L, Long::sum);
		}
	}

	/** Returns the number of calls by store (storage system and store name). */
	public Map<String, Long> getOperationStatisticsByStore() {
		synchronized (callsByStore) {
			return new TreeMap<>(callsByStore);
		}
	}
}
