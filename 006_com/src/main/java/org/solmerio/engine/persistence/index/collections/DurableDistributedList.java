package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A distributed durable list. Can be updated from different jobs, workers and hosts.
 * Allows retrieving all persisted objects at the same time.
 * <br>
 * The list will grow indefinitely and method {@link #getAllAndClear()} must be called to clear it.
 * If a job ends prematurely, this method does not get called, and the list keeps growing, which
 * can lead to out of memory errors when fetching all elements.
 */
public class DurableDistributedList<T extends Serializable> {

	private final IStore store;

	/** The key prefix of all stored objects. */
	private final byte[] keyPrefix;

	/** The name of the counter in the message broker. */
	private final String counterName;

	private final Lock lock;

	private final IMessageBroker messageBroker;

	/** 
	 * Constructor. Use {@link DurableCollectionIndexBase}-specific methods to obtain instances. 
	 * */
	/* package */DurableDistributedList(IStore store, String name, IMessageBroker messageBroker) {
		this.store = store;
		this.keyPrefix = StringUtils.stringToBytes(name);
		this.counterName = "dlist-" + name;
		this.lock = store.obtainLock(counterName);
		this.messageBroker = messageBroker;
	}

	/** Adds an element to the list. */
	public void add(T element) throws StorageException {
		// The store lock is held across taking an index and writing, so getAllAndClear cannot
		// scan, remove and reset the counter in between.
		lock.lock();
		try {
			long index = messageBroker.getAndIncrementCounterValue(counterName);
			// The 4-byte index suffix matches the key length that getAllAndClear filters on.
			byte[] key = ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray((int) index));
			store.put(key, StorageUtils.serialize(element));
		} finally {
			lock.unlock();
		}
	}

	/** Returns the current size of the list. */
	public int size() {
		// The size comes from the broker counter, not from the store, so it relies on the counter
		// and the data being kept in step.
		return (int) messageBroker.getCounterValue(counterName);
	}

	/** Returns true if the list is empty. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** Returns all elements in the list. The list is then cleared. */
	public List<T> getAllAndClear() throws StorageException {

		List<byte[]> values = new ArrayList<>();
		lock.lock();
		try {
			List<byte[]> keys = new ArrayList<>();
			int expectedLength = keyPrefix.length + Integer.BYTES;

			// Only keys of exactly prefix plus 4 bytes are collected; other keys under the prefix
			// stay untouched.
			store.scan(keyPrefix, (key, value) -> {
				if (key.length == expectedLength) {
					keys.add(key);
					values.add(value);
				}
			});

			store.remove(keys);

			// The counter is reset only after the entries are removed, both under the lock, so new
			// adds start over at the counter's reset value.
			messageBroker.resetCounterValue(counterName);
		} finally {
			lock.unlock();
		}

		// Deserializing happens after the lock is released; element order follows the store's scan
		// order.
		return CollectionUtils.mapWithException(values, StorageUtils::deserialize);
	}
}
