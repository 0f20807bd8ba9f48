package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the deltas (changed keys of a store) that jobs produced and that are waiting to be
 * consumed by the jobs they scheduled, by delta id.
 */
@Index(name = DeltaIndex.INDEX_NAME)
public class DeltaIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "deltas";

	/** Constructor. */
	public DeltaIndex(IStore store) {
		super(store);
	}

	/** Returns the key under which the delta with the given id is stored. */
	private static String toKey(long deltaId) {
		return Long.toString(deltaId);
	}

	/** Stores the given deltas under their ids. */
	public void putDeltas(PairList<Long, KeyDelta> deltas) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		for (int i = 0; i < deltas.size(); i++) {
			entries.add(toKey(deltas.getFirst(i)), StorageUtils.serialize(deltas.getSecond(i)));
		}
		store.putWithStrings(entries);
	}

	/**
	 * Returns the deltas with the given ids, in the same order. A delta that does not exist (any
	 * more) is returned as {@link KeyDelta#EMPTY}.
	 */
	public List<KeyDelta> getDeltas(List<Long> deltaIds) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (long deltaId : deltaIds) {
			keys.add(toKey(deltaId));
		}
		List<KeyDelta> result = new ArrayList<>();
		for (byte[] value : store.getWithStrings(keys)) {
			KeyDelta delta = StorageUtils.deserialize(value);
			if (delta == null) {
				delta = KeyDelta.EMPTY;
			}
			result.add(delta);
		}
		return result;
	}

	/** Removes the deltas with the given ids. */
	public void removeDeltas(Collection<Long> deltaIds) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (long deltaId : deltaIds) {
			keys.add(toKey(deltaId));
		}
		store.removeWithStrings(keys);
	}
}
