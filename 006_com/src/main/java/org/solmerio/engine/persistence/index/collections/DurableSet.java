/*
 * Keeps a set in an in-memory HashSet and mirrors each change into the store as an operation
 * record through DurableCollectionHelper, which rebuilds the set while the constructor runs. Reads
 * go straight to the delegate. Writes change the delegate first and then record ADD, REMOVE or
 * CLEAR. A storage failure is only logged, so memory and store can differ until the helper next
 * writes a snapshot.
 */
package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Spliterator;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Advanced durable set, implemented via memory cache. This set is useful for small data.
 * The implementation is basically an in-memory {@link HashSet} which persists each operation
 * to the store using {@link DurableCollectionHelper}.
 */
public class DurableSet<T extends Serializable> extends AbstractSet<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The delegate collection used in this implementation. */
	private HashSet<T> delegate = new HashSet<>();

	private final DurableCollectionHelper helper;

	/* package */DurableSet(IStore store, byte[] keyPrefix) throws StorageException {
		// The helper replays the stored snapshot and deltas during this call, so delegate is
		// already filled when the constructor returns.
		helper = new DurableCollectionHelper(store, keyPrefix) {
			@Override
			protected int getCollectionSize() {
				return delegate.size();
			}

			@Override
			protected byte[] serializeFullCollection() throws StorageException {
				return StorageUtils.serialize(delegate);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void replayOperation(EDurableCollectionOperation op, byte[] opParameter)
					throws StorageException {
				switch (op) {
				case SNAPSHOT:
					// A snapshot replaces the whole delegate with the deserialized set; later
					// deltas then apply on top of it.
					delegate = (HashSet<T>) StorageUtils.deserialize(opParameter);
					break;
				case REMOVE:
					delegate.remove(StorageUtils.deserialize(opParameter));
					break;
				case CLEAR:
					delegate.clear();
					break;
				case ADD:
					delegate.add(StorageUtils.deserialize(opParameter));
					break;
				default:
					throw new StorageException("Unsupported operation: " + op);
				}
			}
		};
	}

	@Nonnull
	@Override
	public Iterator<T> iterator() {
		Iterator<T> delegateIterator = delegate.iterator();
		return new Iterator<>() {
			// Kept so remove() can persist the element that the delegate iterator just dropped.
			private T lastReturned;

			@Override
			public boolean hasNext() {
				return delegateIterator.hasNext();
			}

			@Override
			public T next() {
				lastReturned = delegateIterator.next();
				return lastReturned;
			}

			@Override
			public void remove() {
				// The delegate removes first; if it throws, for example before any next() call,
				// nothing is recorded.
				delegateIterator.remove();
				try {
					helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize(lastReturned));
				} catch (StorageException e) {
					LOGGER.error(
							"Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
							e);
				}
			}
		};
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return delegate.contains(o);
	}

	@Override
	public boolean add(T e) {
		// Only an actual change is recorded, so adding an element already present writes nothing.
		boolean added = delegate.add(e);
		if (added) {
			try {
				helper.storeOperation(EDurableCollectionOperation.ADD, StorageUtils.serialize(e));
			} catch (StorageException exception) {
				LOGGER.error(
						"Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
						exception);
			}
		}

		return added;
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = delegate.remove(o);
		if (removed) {
			try {
				// Reaching this line means an equal element was in the set, so the argument is
				// serialized as the removed key.
				helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize((Serializable) o));
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
						e);
			}
		}

		return removed;
	}

	@Override
	public void clear() {
		delegate.clear();
		try {
			// Recorded even when the set was already empty, so each call still counts toward the
			// next snapshot.
			helper.storeOperation(EDurableCollectionOperation.CLEAR, null);
		} catch (StorageException e) {
			LOGGER.error(
					"Failed to persist collection change! Stored data might be inconsistent until next snapshot!",
					e);
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public Spliterator<T> spliterator() {
		// Served by the delegate directly, bypassing the iterator that persists removals.
		return delegate.spliterator();
	}
}
