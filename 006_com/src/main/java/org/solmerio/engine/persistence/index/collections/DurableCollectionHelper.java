package org.solmerio.engine.persistence.index.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Helper class used for collections that maintain a store-based representation while in memory.
 * Implements functionality necessary for persisting and reconstructing a collection.
 */
/* package */ abstract class DurableCollectionHelper {

	/** An empty byte array. Constant to avoid excessive spawning of empty arrays. */
	private static final byte[] EMPTY = new byte[0];

	/** Minimum number of delta operations before a snapshot is done. */
	private static final int MIN_DELTAS = 16;

	/**
	 * Entries live under keyPrefix plus a 4-byte operation index: index 0 holds the latest
	 * snapshot, and indexes 1..n hold the deltas recorded after it.
	 */
	private final IStore store;
	private final byte[] keyPrefix;

	/** The number of operations stored for the current generation. */
	private int operationCount = 0;

	/** The generation ID of the collection, required for consistency checks. */
	private long generationId = 0;

	protected DurableCollectionHelper(IStore store, byte[] keyPrefix) throws StorageException {
		this.store = store;
		this.keyPrefix = keyPrefix;

		// Only keys of exactly prefix plus one int are treated as entries of this collection;
		// longer or shorter keys under the prefix are ignored.
		int expectedKeySize = keyPrefix.length + Integer.BYTES;

		List<byte[]> values = new ArrayList<>();
		store.scan(keyPrefix, (key, value) -> {
			if (key.length == expectedKeySize) {
				int operationIndex = ByteArrayUtils
						.byteArrayToInt(Arrays.copyOfRange(key, key.length - 4, key.length));
				// Grows the list up to the highest index seen; indexes never written stay null, so
				// gaps can be detected below.
				while (values.size() <= operationIndex) {
					values.add(null);
				}

				values.set(operationIndex, value);
			}
		});

		// An empty store gets an initial snapshot, so slot 0 always exists after construction.
		if (values.isEmpty()) {
			storeSnapshot();
		} else {
			if (values.get(0) == null) {
				throw new StorageException(
						"Snapshot entry is missing, but operation entries found. Looks like the database is corrupt.");
			}

			generationId = extractGenerationId(values.get(0));
			replayOperation(EDurableCollectionOperation.SNAPSHOT, extractParameter(values.get(0)));

			// Replays deltas in index order and stops at the first gap or stale generation.
			// Leftover entries from an older generation stay in the store but are overwritten as
			// new deltas reuse their indexes.
			while (operationCount < values.size() - 1) {
				byte[] value = values.get(operationCount + 1);
				if (value == null || extractGenerationId(value) != generationId) {
					// missing entry or mismatch in the generation ID, skip the remaining operations
					return;
				}

				++operationCount;
				// The byte after the 8-byte generation ID is the enum ordinal, so reordering
				// EDurableCollectionOperation invalidates stored data.
				replayOperation(EDurableCollectionOperation.values()[value[Long.BYTES]],
						extractParameter(value));
			}
		}
	}

	private static byte[] extractParameter(byte[] value) {
		// Value layout: 8-byte generation ID, 1 ordinal byte, then the parameter (possibly empty).
		return Arrays.copyOfRange(value, Long.BYTES + 1, value.length);
	}

	private static long extractGenerationId(byte[] value) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOf(value, Long.BYTES));
	}

	/**
	 * Stores an operation - may store snapshot instead of delta if necessary. Increments the operation counter and
	 * stores a snapshot instead if the number of operations exceeds some threshold.
	 */
	public void storeOperation(EDurableCollectionOperation op, byte[] opParameter) throws StorageException {
		// Incremented before the check, so deltas start at index 1 and never overwrite the
		// snapshot at index 0.
		operationCount += 1;
		if (recordDelta()) {
			// store operation
			if (opParameter == null) {
				opParameter = EMPTY;
			}

			byte[] value = ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(generationId),
					new byte[] { (byte) op.ordinal() },
					opParameter);

			store.put(makeKey(), value);
		} else {
			storeSnapshot();
		}
	}

	/** Stores a snapshot for this collection. */
	private void storeSnapshot() throws StorageException {
		// Resetting to 0 places the snapshot at index 0. The new generation ID marks all older
		// deltas as stale.
		operationCount = 0;
		++generationId;

		byte[] value = ByteArrayUtils
				.concat(ByteArrayUtils.longToByteArray(generationId),
						new byte[] { (byte) EDurableCollectionOperation.SNAPSHOT.ordinal() },
						serializeFullCollection());

		store.put(makeKey(), value);
	}

	/** Determines if recording a delta is necessary (or a snapshot is required) based on operation count. */
	private boolean recordDelta() {
		// Example: with 100 elements a snapshot replaces the 200th operation; with 3 elements, the
		// 16th.
		return operationCount < MIN_DELTAS || operationCount < 2 * getCollectionSize();
	}

	/** Forms a key encoding both the prefix and the operation count. */
	private byte[] makeKey() {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray(operationCount));
	}

	/** Returns the size of this collection. */
	protected abstract int getCollectionSize();

	/** Serializes a full representation of this collection to a byte array for snapshot storage. */
	protected abstract byte[] serializeFullCollection() throws StorageException;

	/** Replays an operation when reading this collection from storage. */
	protected abstract void replayOperation(EDurableCollectionOperation op, byte[] opParameter)
			throws StorageException;
}
