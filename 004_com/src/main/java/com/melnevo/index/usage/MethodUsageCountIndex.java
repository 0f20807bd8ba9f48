package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for associating unique method IDs with a number that denotes the number of usages of the method.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/** Adds the usage counts of the given method locations to the index. */
	public void addUsageCountDeltas(PairList<MethodLocation, Long> locationAndDeltas) throws StorageException {
		// Long::sum adds each delta to the stored count, so a negative delta lowers the count
		// instead of replacing it.
		setOrMergeValues(locationAndDeltas.mapFirst(MethodLocation::toIndexKey), Long::sum);
	}

	/**
	 * Should be called whenever methods have been moved. Updates the index according to the moved locations.
	 * <p>
	 * If the given mapping contains a method move which is not present in the index, it will be ignored.
	 */
	public void applyMethodMoves(PairList<String, String> oldToNewKeys) throws StorageException {
		List<String> oldKeys = oldToNewKeys.extractFirstList();

		// Get values of old keys
		List<Long> storedValues = getValues(oldKeys);

		// Delete old, add again with new keys
		List<String> removalKeys = new ArrayList<>();
		PairList<String, Long> newKeyValues = new PairList<>();
		for (int i = 0; i < oldToNewKeys.size(); i++) {
			// storedValues lines up with oldKeys index by index. A null value means the old key
			// has no entry, so that move is skipped.
			Long value = storedValues.get(i);
			if (value != null) {
				removalKeys.add(oldToNewKeys.getFirst(i));
				newKeyValues.add(oldToNewKeys.getSecond(i), value);
			}
		}

		// Removal must run before setting. For moves A to B and B to C, setting first and then
		// removing B would delete the value just moved to B.
		removeValues(removalKeys);
		setValues(newKeyValues);
	}
}
