/*
 * Wraps every store handed out by a decorated provider so that each data operation is timed and
 * counted. Each ProfilingStore reads System.nanoTime() before delegating and calls recordCall from
 * a finally block. recordCall adds to two atomic counters shared by every wrapped store of every
 * provider this profiler has decorated. Subclasses such as DetailedStorageProfiler override
 * recordCall to keep more detail, and they must call super to keep these totals. obtainLock and
 * getCapability pass straight through and are neither timed nor counted.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/** Decorator counting the calls to the stores of a provider and the time spent in them. */
public class StorageProfiler implements IStorageSystemProviderDecorator {

	/** Number of store calls. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** Time spent in store calls, in nanoseconds. */
	private final AtomicLong timeNanos = new AtomicLong();

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		// Only wrapStore is overridden, so the provider behaves like
		// DelegatingStorageSystemProviderBase except that its stores come back wrapped.
		return new DelegatingStorageSystemProviderBase(provider) {

			/** {@inheritDoc} */
			@Override
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				// The path joins the system and store names with a slash: system "main" and store
				// "index" give "main/index". DetailedStorageProfiler uses this string as its map
				// key.
				return new ProfilingStore(store, storageSystemName + "/" + storeName);
			}
		};
	}

	/** Returns the number of store calls. */
	public long getNumberOfCalls() {
		// This and the time counter are read separately, so under concurrent calls the two getters
		// can reflect slightly different moments.
		return numberOfCalls.get();
	}

	/** Returns the time spent in store calls, in milliseconds. */
	public long getTimeMillis() {
		// Integer division truncates, so 2,999,999 ns reads as 2 ms.
		return timeNanos.get() / 1_000_000;
	}

	/** Records a store call that started at the given {@link System#nanoTime()} and just ended. */
	protected void recordCall(String storePath, long startNanos) {
		// The count and the time are two independent atomic updates, not one combined step.
		numberOfCalls.incrementAndGet();
		// The elapsed time is taken when the finally block runs, so it includes any time the
		// delegate spent before returning or throwing.
		timeNanos.addAndGet(System.nanoTime() - startNanos);
	}

	/** Store recording its calls in the profiler. */
	private class ProfilingStore implements IStore {

		/** The profiled store. */
		private final IStore store;

		/** Storage system and name of the store. */
		private final String storePath;

		/** Constructor. */
		private ProfilingStore(IStore store, String storePath) {
			this.store = store;
			this.storePath = storePath;
		}

		/** {@inheritDoc} */
		@Override
		public byte[] get(byte[] key) throws StorageException {
			// Because recording happens in finally, calls that throw are counted and timed just
			// like successful ones.
			long start = System.nanoTime();
			try {
				return store.get(key);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			long start = System.nanoTime();
			try {
				return store.get(keys);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			long start = System.nanoTime();
			try {
				store.put(key, value);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			long start = System.nanoTime();
			try {
				// A batch put counts as a single call, however many pairs it holds.
				store.put(keysValues);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte[] key) throws StorageException {
			long start = System.nanoTime();
			try {
				store.remove(key);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			long start = System.nanoTime();
			try {
				store.remove(keys);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			long start = System.nanoTime();
			try {
				store.removeByPrefix(prefix);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			try {
				// The delegate invokes the callback during the scan, so the recorded time includes
				// the caller's own callback work.
				store.scan(beginKey, endKey, callback);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			try {
				store.scan(prefix, callback);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			try {
				// One call is recorded for the whole prefix list, not one per prefix.
				store.scan(prefixes, callback);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			try {
				store.scanKeys(beginKey, endKey, callback);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			try {
				store.scanKeys(prefix, callback);
			} finally {
				recordCall(storePath, start);
			}
		}

		/** {@inheritDoc} */
		@Override
		public Lock obtainLock(String suffix) {
			// Getting a lock is not profiled, and neither is using it.
			return store.obtainLock(suffix);
		}

		/** {@inheritDoc} */
		@Override
		public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
			return store.getCapability(capability);
		}
	}
}
