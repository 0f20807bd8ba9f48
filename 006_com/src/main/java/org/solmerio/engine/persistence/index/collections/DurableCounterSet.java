package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Advanced durable counter set. */
public class DurableCounterSet<T extends Serializable> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The delegate counter set implementation. */
	private CounterSet<T> delegate = new CounterSet<>();

	private final DurableCollectionHelper helper;

	/**
	 * Constructor. Use {@link DurableCollectionIndexBase}-specific methods to obtain instances.
	 * 
	 * @param keyPrefix
	 *            Prefix for all keys and key-ranges associated with the set. The set is uniquely associated with this
	 *            prefix.
	 */
	/* package */DurableCounterSet(IStore store, byte[] keyPrefix) throws StorageException {
		// The delegate field initializer runs before this, so the helper can snapshot or replay
		// into it. Replaying SNAPSHOT replaces the delegate.
		helper = new DurableCollectionHelper(store, keyPrefix) {
			@Override
			protected int getCollectionSize() {
				// Counts distinct keys, not the total, so the snapshot threshold depends on how
				// many keys there are.
				return delegate.getKeys().size();
			}

			@Override
			protected byte[] serializeFullCollection() throws StorageException {
				return StorageUtils.serialize(delegate);
			}

			@Override
			protected void replayOperation(EDurableCollectionOperation op, byte[] opParameter)
					throws StorageException {
				DurableCounterSet.this.replayOperation(op, opParameter);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void replayOperation(EDurableCollectionOperation op, byte[] opParameter)
			throws StorageException {
		switch (op) {
		case SNAPSHOT:
			// A snapshot replaces the whole delegate instance, so references to the old one must
			// not be kept.
			delegate = (CounterSet<T>) StorageUtils.deserialize(opParameter);
			break;
		case REMOVE:
			delegate.remove(StorageUtils.deserialize(opParameter));
			break;
		case CLEAR:
			delegate.clear();
			break;
		case ADD:
			// last four bytes always store the increment
			int amount = ByteArrayUtils.byteArrayToInt(
					Arrays.copyOfRange(opParameter, opParameter.length - Integer.BYTES, opParameter.length));

			T key = (T) StorageUtils
					.deserialize(Arrays.copyOf(opParameter, opParameter.length - Integer.BYTES));
			delegate.inc(key, amount);
			break;
		default:
			throw new StorageException("Unsupported operation: " + op);
		}
	}

	/** Returns the keys. See {@link CounterSet#getKeys()}. */
	public UnmodifiableSet<T> getKeys() {
		return delegate.getKeys();
	}

	/** Returns the value. See {@link CounterSet#getValue(Object)}. */
	public int getValue(T key) {
		return delegate.getValue(key);
	}

	/** Returns the total. See {@link CounterSet#getTotal()}. */
	public int getTotal() {
		return delegate.getTotal();
	}

	/** Increments the counter. See {@link CounterSet#inc(Object, int)}. */
	public void inc(T key, int amount) {
		// A zero increment changes nothing, so no delta is written.
		if (amount == 0) {
			return;
		}

		// Memory is updated first. If persisting fails, memory and store differ until a later
		// snapshot writes the full delegate.
		delegate.inc(key, amount);

		try {
			helper.storeOperation(EDurableCollectionOperation.ADD, ByteArrayUtils.concat(StorageUtils.serialize(key),
					ByteArrayUtils.intToByteArray(amount)));
		} catch (StorageException e) {
			LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
					e);
		}
	}

	/** Removes the key. See {@link CounterSet#remove(Object)}. */
	public void remove(T key) {
		// Removing an absent key writes no delta.
		if (delegate.contains(key)) {
			delegate.remove(key);
			try {
				helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize(key));
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
						e);
			}
		}
	}

	/** Clears the set. See {@link CounterSet#clear()}. */
	public void clear() {
		delegate.clear();

		try {
			// CLEAR carries no parameter; it is stored as an empty byte array.
			helper.storeOperation(EDurableCollectionOperation.CLEAR, null);
		} catch (StorageException e) {
			LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
					e);
		}
	}
}
