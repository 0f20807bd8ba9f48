/*
 * Hands out increasing long IDs from chunks of 1048576 reserved in the store under keyName.
 * getNextId serves IDs from memory and calls reserveMoreIds once nextId passes maxReservedId.
 * Under the store lock for keyName, reserveMoreIds reads the stored maximum (0 if absent), starts
 * nextId just after it and writes back the new maximum, so generators sharing the key start past
 * any range already recorded.
 */
package org.solmerio.engine.persistence.index.collections;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class DurableIdGenerator {

	private static final long CHUNK_SIZE = 1048576;

	private final IStore store;
	private final String keyName;

	private long nextId = 0;
	/**
	 * Starting below nextId forces the first getNextId call to reserve a chunk.
	 */
	private long maxReservedId = -1;

	/* package */ DurableIdGenerator(IStore store, String keyName) {
		this.store = store;
		this.keyName = keyName;
	}

	public synchronized long getNextId() throws StorageException {
		if (nextId > maxReservedId) {
			reserveMoreIds();
		}

		return nextId++;
	}

	private void reserveMoreIds() throws StorageException {
		Lock lock = store.obtainLock(keyName);
		lock.lock();
		try {
			long currentMaxId = 0;
			byte[] rawValue = store.get(StringUtils.stringToBytes(keyName));
			if (rawValue != null) {
				currentMaxId = ByteArrayUtils.byteArrayToLong(rawValue);
			}

			// Example: with nothing stored, IDs 1 to 1048576 are reserved and 1048576 is written
			// back; the next reservation yields 1048577 to 2097152.
			nextId = currentMaxId + 1;
			maxReservedId = currentMaxId + CHUNK_SIZE;
			store.put(StringUtils.stringToBytes(keyName), ByteArrayUtils.longToByteArray(maxReservedId));
		} finally {
			lock.unlock();
		}
	}
}
