package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores that keep the keys of another store but transform its values on the way
 * in ({@link #encode(byte[])}) and out ({@link #decode(byte[])}).
 */
public abstract class DelegatingStoreBase implements IStore {

	/** The store holding the data. */
	protected final IStore delegate;

	/** Constructor. */
	protected DelegatingStoreBase(IStore delegate) {
		this.delegate = delegate;
	}

	/** Transforms a value before it is written to the delegate (never called with null). */
	protected abstract byte[] encode(byte[] value) throws StorageException;

	/** Transforms a value read from the delegate back (never called with null). */
	protected abstract byte[] decode(byte[] value) throws StorageException;

	/** Decodes a value that may be null. */
	private byte[] decodeNullable(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return decode(value);
	}

	/** Returns a callback decoding the values before calling the given one. */
	private IKeyValueCallback decoding(IKeyValueCallback callback) {
		return (key, value) -> {
			try {
				callback.callback(key, decodeNullable(value));
			} catch (StorageException e) {
				throw new IllegalStateException("Could not decode value: " + e.getMessage(), e);
			}
		};
	}

	/** Runs a scan, unwrapping decoding failures. */
	private void runScan(IStoreScan scan) throws StorageException {
		try {
			scan.run();
		} catch (IllegalStateException e) {
			if (e.getCause() instanceof StorageException) {
				throw (StorageException) e.getCause();
			}
			throw e;
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return decodeNullable(delegate.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = delegate.get(keys);
		List<byte[]> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(decodeNullable(value));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			delegate.remove(key);
			return;
		}
		delegate.put(key, encode(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> encoded = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			if (value != null) {
				value = encode(value);
			}
			encoded.add(keysValues.getFirst(i), value);
		}
		delegate.put(encoded);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		delegate.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		runScan(() -> delegate.scan(beginKey, endKey, decoding(callback)));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		runScan(() -> delegate.scan(prefix, decoding(callback)));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		runScan(() -> delegate.scan(prefixes, decoding(callback)));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return delegate.obtainLock(suffix);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return delegate.getCapability(capability);
	}

	/** A scan on the delegate store. */
	@FunctionalInterface
	private interface IStoreScan {

		/** Runs the scan. */
		void run() throws StorageException;
	}
}
