package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that holds its entries in a partition of another store: every key is stored with a fixed
 * prefix, which is hidden from the users of this store.
 */
public class DelegatingPartitionStore implements IStore {

	/** The store holding the data. */
	private final IStore delegate;

	/** The prefix of all keys of this partition. */
	private final byte[] partitionPrefix;

	/** Prefix for the names of the locks of this partition. */
	private final String lockPrefix;

	/** Constructor. */
	public DelegatingPartitionStore(IStore delegate, byte[] partitionPrefix, String lockPrefix) {
		this.delegate = delegate;
		this.partitionPrefix = partitionPrefix.clone();
		this.lockPrefix = lockPrefix;
	}

	/** Returns the key in the delegate store. */
	private byte[] toDelegateKey(byte[] key) {
		byte[] result = Arrays.copyOf(partitionPrefix, partitionPrefix.length + key.length);
		System.arraycopy(key, 0, result, partitionPrefix.length, key.length);
		return result;
	}

	/** Returns the keys in the delegate store. */
	private List<byte[]> toDelegateKeys(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(toDelegateKey(key));
		}
		return result;
	}

	/** Returns the bound in the delegate store; a missing bound ends with the partition. */
	private byte[] toDelegateBound(byte[] key, boolean isEnd) {
		if (key != null) {
			return toDelegateKey(key);
		}
		if (isEnd) {
			return StorageUtils.generatePrefixEndKey(partitionPrefix);
		}
		return partitionPrefix.clone();
	}

	/** Returns a callback that strips the partition prefix before calling the given one. */
	private IKeyValueCallback stripping(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(Arrays.copyOfRange(key, partitionPrefix.length, key.length),
				value);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(toDelegateKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return delegate.get(toDelegateKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(toDelegateKey(key), value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> delegateKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			delegateKeysValues.add(toDelegateKey(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		delegate.put(delegateKeysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(toDelegateKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(toDelegateKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		delegate.removeByPrefix(toDelegateKey(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scan(toDelegateBound(beginKey, false), toDelegateBound(endKey, true), stripping(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(toDelegateKey(prefix), stripping(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		delegate.scan(toDelegateKeys(prefixes), stripping(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(toDelegateBound(beginKey, false), toDelegateBound(endKey, true), stripping(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(toDelegateKey(prefix), stripping(callback));
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return delegate.obtainLock(lockPrefix + suffix);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return delegate.getCapability(capability);
	}
}
