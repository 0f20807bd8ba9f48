package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that collects all changes in an overlay store and applies them to the underlying store
 * only on {@link #commit()}. Reads see the underlying store with the pending changes applied.
 * <p>
 * Overlay values carry a marker byte: {@link #MARKER_VALUE} followed by the value, or just
 * {@link #MARKER_REMOVED} for a removed key.
 */
public class TransactionalStore implements IStore {

	/** Marks an overlay entry holding a value. */
	private static final byte MARKER_VALUE = 1;

	/** Marks an overlay entry of a removed key. */
	private static final byte MARKER_REMOVED = 0;

	/** The overlay entry of removed keys. */
	private static final byte[] REMOVED = { MARKER_REMOVED };

	/** The store the changes are applied to on commit. */
	private IStore delegate;

	/** The pending changes. */
	private final IStore overlay;

	/** Whether the whole underlying store counts as cleared (i.e. is not read and cleared on commit). */
	private boolean cleared = false;

	/** Creates a transactional store that keeps its pending changes in memory. */
	public TransactionalStore(IStore delegate) {
		this(delegate, new InMemoryStore());
	}

	/** Creates a transactional store that keeps its pending changes in the given overlay store. */
	public TransactionalStore(IStore delegate, IStore overlay) {
		this.delegate = delegate;
		this.overlay = overlay;
	}

	/** Replaces the store the changes are applied to. */
	/* package */ synchronized void replaceDelegate(IStore delegate) {
		this.delegate = delegate;
	}

	/** Marks all entries of the underlying store as removed. */
	/* package */ synchronized void clear() throws StorageException {
		overlay.removeByPrefix(new byte[0]);
		cleared = true;
	}

	/** Applies the pending changes to the underlying store. */
	public synchronized void commit() throws StorageException {
		if (cleared) {
			delegate.removeByPrefix(new byte[0]);
		}
		PairList<byte[], byte[]> puts = new PairList<>();
		List<byte[]> removals = new ArrayList<>();
		overlay.scan(new byte[0], (key, value) -> {
			synchronized (removals) {
				if (value[0] == MARKER_REMOVED) {
					removals.add(key);
				} else {
					puts.add(key, Arrays.copyOfRange(value, 1, value.length));
				}
			}
		});
		delegate.remove(removals);
		delegate.put(puts);
		discardChanges();
	}

	/** Discards the pending changes. */
	public synchronized void rollback() throws StorageException {
		discardChanges();
	}

	/** Empties the overlay. */
	private void discardChanges() throws StorageException {
		overlay.removeByPrefix(new byte[0]);
		cleared = false;
	}

	/** Returns the value for the overlay entry (null for removed keys). */
	private static byte[] fromOverlay(byte[] overlayValue) {
		if (overlayValue[0] == MARKER_REMOVED) {
			return null;
		}
		return Arrays.copyOfRange(overlayValue, 1, overlayValue.length);
	}

	/** Returns the overlay entry for the value. */
	private static byte[] toOverlay(byte[] value) {
		byte[] overlayValue = new byte[value.length + 1];
		overlayValue[0] = MARKER_VALUE;
		System.arraycopy(value, 0, overlayValue, 1, value.length);
		return overlayValue;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized byte[] get(byte[] key) throws StorageException {
		byte[] overlayValue = overlay.get(key);
		if (overlayValue != null) {
			return fromOverlay(overlayValue);
		}
		if (cleared) {
			return null;
		}
		return delegate.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			remove(key);
			return;
		}
		overlay.put(key, toOverlay(value));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> overlayEntries = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			if (value == null) {
				overlayEntries.add(keysValues.getFirst(i), REMOVED);
			} else {
				overlayEntries.add(keysValues.getFirst(i), toOverlay(value));
			}
		}
		overlay.put(overlayEntries);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(byte[] key) throws StorageException {
		overlay.put(key, REMOVED);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> overlayEntries = new PairList<>(keys.size());
		for (byte[] key : keys) {
			overlayEntries.add(key, REMOVED);
		}
		overlay.put(overlayEntries);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Returns the visible entries of the range (null bounds are open), ordered by key. */
	private TreeMap<byte[], byte[]> collect(byte[] beginKey, byte[] endKey, boolean withValues)
			throws StorageException {
		TreeMap<byte[], byte[]> entries = new TreeMap<>(Arrays::compareUnsigned);
		if (!cleared) {
			IKeyValueCallback collector = (key, value) -> {
				synchronized (entries) {
					entries.put(key, value);
				}
			};
			if (withValues) {
				delegate.scan(beginKey, endKey, collector);
			} else {
				delegate.scanKeys(beginKey, endKey, collector);
			}
		}
		List<byte[]> overlayKeys = new ArrayList<>();
		List<byte[]> overlayValues = new ArrayList<>();
		overlay.scan(beginKey, endKey, (key, value) -> {
			synchronized (overlayKeys) {
				overlayKeys.add(key);
				overlayValues.add(value);
			}
		});
		for (int i = 0; i < overlayKeys.size(); i++) {
			byte[] value = fromOverlay(overlayValues.get(i));
			if (value == null) {
				entries.remove(overlayKeys.get(i));
			} else {
				entries.put(overlayKeys.get(i), value);
			}
		}
		return entries;
	}

	/** Passes the visible entries of the range to the callback. */
	private void scanRange(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : collect(beginKey, endKey, withValues).entrySet()) {
			byte[] value = null;
			if (withValues) {
				value = entry.getValue();
			}
			callback.callback(entry.getKey(), value);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanRange(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanRange(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanRange(beginKey, endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanRange(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, false);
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
