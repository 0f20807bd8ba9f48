package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A store that passes all operations on to another store and records the keys that were written
 * and removed, so the changes can be handed on as a {@link KeyDelta}. Thread-safe.
 */
public class RecordingStore implements IStore {

	/** The store operations are passed on to. */
	private final IStore delegate;

	/** The keys written (and not removed afterwards). */
	private final Set<String> addedOrChangedKeys = new LinkedHashSet<>();

	/** The keys removed (and not written afterwards). */
	private final Set<String> deletedKeys = new LinkedHashSet<>();

	/** Constructor. */
	public RecordingStore(IStore delegate) {
		this.delegate = delegate;
	}

	/** Returns the changes recorded so far. */
	public synchronized KeyDelta obtainDelta() {
		return KeyDelta.fromStrings(new ArrayList<>(addedOrChangedKeys), new ArrayList<>(deletedKeys));
	}

	/** Records a written key. */
	private synchronized void recordPut(byte[] key) {
		String keyString = StringUtils.bytesToString(key);
		deletedKeys.remove(keyString);
		addedOrChangedKeys.add(keyString);
	}

	/** Records a removed key. */
	private synchronized void recordRemove(byte[] key) {
		String keyString = StringUtils.bytesToString(key);
		addedOrChangedKeys.remove(keyString);
		deletedKeys.add(keyString);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return delegate.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
		recordPut(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		delegate.put(keysValues);
		for (int i = 0; i < keysValues.size(); i++) {
			recordPut(keysValues.getFirst(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
		recordRemove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(keys);
		for (byte[] key : keys) {
			recordRemove(key);
		}
	}

	/** Records the keys with the prefix as removed, then removes them. */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		delegate.scanKeys(prefix, (key, value) -> keys.add(key));
		delegate.remove(keys);
		for (byte[] key : keys) {
			recordRemove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefixes, callback);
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
}
