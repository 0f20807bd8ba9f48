/*
 * Times every call on the stores of a wrapped storage system and records the elapsed time and
 * element count in one of four OperationMonitor instances, one per kind of access. decorate wraps
 * each store handed out by the delegate provider in a MonitoringStore, which reads
 * System.nanoTime, delegates, then reports the start time, the count and the store name to the
 * matching monitor. Scans count their elements through CountingKeyValueCallback, since the number
 * of hits is known only after the scan finishes. reportAndResetAll collects the rates of all four
 * monitors and resets them.
 */
package org.solmerio.engine.persistence.store.monitoring;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage system provider decorator which measures and reports access statistics
 * to a slow operations reporter.
 * 
 * @see OperationMonitor
 */
public class StorageSystemMonitor implements IStorageSystemProviderDecorator {

	/**
	 * Statistics for get operations.
	 */
	private final OperationMonitor getOperations;

	/**
	 * Statistics for put operations.
	 */
	private final OperationMonitor putOperations;

	/**
	 * Statistics for remove operations.
	 */
	private final OperationMonitor removeOperations;

	/**
	 * Statistics for scan operations.
	 */
	private final OperationMonitor scanOperations;

	/** Constructor. */
	public StorageSystemMonitor(long slowThresholdNanos,
			OperationMonitor.ISlowOperationReporter slowOperationReporter) {
		// All four monitors share the same slow threshold and reporter; only the operation label
		// differs.
		getOperations = new OperationMonitor("get", slowThresholdNanos,
				slowOperationReporter);
		putOperations = new OperationMonitor("put", slowThresholdNanos,
				slowOperationReporter);
		removeOperations = new OperationMonitor("remove", slowThresholdNanos,
				slowOperationReporter);
		scanOperations = new OperationMonitor("scan", slowThresholdNanos,
				slowOperationReporter);
	}

	/**
	 * Each call builds a new delegating provider, but every wrapped store reports into this
	 * decorator's four monitors, so decorating several providers merges their statistics.
	 */
	@Override
	public IStorageSystemProvider decorate(
			IStorageSystemProvider mainStorageSystemProvider) {
		return new DelegatingStorageSystemProviderBase(
				mainStorageSystemProvider) {

			@Override
			protected IStore wrapStore(IStore store, String storeName,
					String storageSystemName) {
				// The storage system name is dropped, so reports identify a store only by its
				// store name.
				return new MonitoringStore(store, storeName);
			}
		};
	}

	/**
	 * Determines the {@link OperationMonitor.OperationRates} and resets the
	 * counters.
	 * 
	 * @see OperationMonitor#determineRatesAndReset()
	 */
	public List<OperationMonitor.OperationRates> reportAndResetAll() {
		// The returned list always has four entries in the fixed order get, put, remove, scan,
		// matching the order of this array.
		return CollectionUtils.map(
				Arrays.asList(getOperations, putOperations, removeOperations,
						scanOperations),
				OperationMonitor::determineRatesAndReset);
	}

	/** Store that measures access times. */
	protected class MonitoringStore implements IStore {

		/** Inner store. */
		private final IStore store;

		/** Name of this store for logging. */
		private String storeName;

		/** Constructor. */
		public MonitoringStore(IStore store, String storeName) {
			this.store = store;
			this.storeName = storeName;
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			// The start time is taken before delegating and the report is made only after the
			// inner call returns, so a call that throws a StorageException is never reported.
			long start = System.nanoTime();
			byte[] result = store.get(key);
			getOperations.reportOperation(start, 1, storeName);
			return result;
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			long start = System.nanoTime();
			List<byte[]> result = store.get(keys);
			// The count is the number of keys requested, not the number of values found.
			getOperations.reportOperation(start, keys.size(), storeName);
			return result;
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			long start = System.nanoTime();
			store.put(key, value);
			putOperations.reportOperation(start, 1, storeName);
		}

		@Override
		public void put(PairList<byte[], byte[]> keysValues)
				throws StorageException {
			long start = System.nanoTime();
			store.put(keysValues);
			putOperations.reportOperation(start, keysValues.size(), storeName);
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			long start = System.nanoTime();
			store.remove(key);
			removeOperations.reportOperation(start, 1, storeName);
		}

		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			long start = System.nanoTime();
			store.remove(keys);
			removeOperations.reportOperation(start, keys.size(), storeName);
		}

		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			long start = System.nanoTime();
			store.removeByPrefix(prefix);
			// A prefix removal counts as a single operation, however many keys it deletes.
			removeOperations.reportOperation(start, 1, storeName);
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey,
				IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			// The wrapper sees every pair the inner store delivers, so a scan that hands three
			// pairs to the callback reports a count of 3, and an empty scan reports 0.
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(
					callback);
			store.scan(beginKey, endKey, countingCallback);
			scanOperations.reportOperation(start, countingCallback.getCount(),
					storeName);
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(
					callback);
			store.scan(prefix, countingCallback);
			scanOperations.reportOperation(start, countingCallback.getCount(),
					storeName);
		}

		@Override
		public void scan(List<byte[]> prefixes, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(
					callback);
			store.scan(prefixes, countingCallback);
			scanOperations.reportOperation(start, countingCallback.getCount(),
					storeName);
		}

		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey,
				IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(
					callback);
			// Key-only scans are recorded under the same scan monitor as full scans.
			store.scanKeys(beginKey, endKey, countingCallback);
			scanOperations.reportOperation(start, countingCallback.getCount(),
					storeName);
		}

		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(
					callback);
			store.scanKeys(prefix, countingCallback);
			scanOperations.reportOperation(start, countingCallback.getCount(),
					storeName);
		}

		/**
		 * Lock requests are passed through without timing or counting.
		 */
		@Override
		public Lock obtainLock(String suffix) {
			return store.obtainLock(suffix);
		}

		@Override
		public <T extends IStorageSystemCapability> Optional<T> getCapability(
				Class<T> capability) {
			// Capability lookups are forwarded without timing, so any capability obtained here
			// acts on the inner store directly.
			return store.getCapability(capability);
		}
	}

	/**
	 * Key value callback that forwards to the inner callback also counting the
	 * elements.
	 */
	private static class CountingKeyValueCallback implements IKeyValueCallback {

		/** The number of elements processed by this callback. */
		private int count;

		/** The callback to pass on to. */
		private final IKeyValueCallback delegate;

		/** Constructor. */
		public CountingKeyValueCallback(IKeyValueCallback delegate) {
			this.delegate = delegate;
		}

		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// The increment is synchronized so that concurrent invocations do not lose counts.
			// Counting happens before forwarding, so a pair whose delegate call throws is still
			// counted.
			count += 1;
			delegate.callback(key, value);
		}

		/** Returns the number of processed key-values pairs. */
		public int getCount() {
			// The count is read after the inner scan has returned, and it is reported as the
			// element count of the whole scan.
			return count;
		}
	}
}
