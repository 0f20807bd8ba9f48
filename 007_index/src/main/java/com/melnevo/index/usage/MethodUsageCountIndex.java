package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores recorded method usage counts per method location.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "method-usage-count";

	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/**
	 * Increase the usage count of each given method location by the given value.
	 */
	public synchronized void addUsageCountDeltas(PairList<MethodLocation, Long> locationAndDeltas)
			throws StorageException {
		// Each delta is added to the stored count, for example 3 + 2 = 5. The method is
		// synchronized so two concurrent merges through this instance cannot drop an increment.
		setOrMergeValues(locationAndDeltas.mapFirst(MethodLocation::toIndexKey), Long::sum);
	}

	/**
	 * Moves the method usage counts from old to new method locations. Counts of
	 * old locations without a new location are removed.
	 */
	public void applyMethodLocationChanges(Map<String, String> oldToNewMethodLocations) throws StorageException {
		List<String> oldMethodLocations = new ArrayList<>(oldToNewMethodLocations.keySet());
		// getValues returns a list aligned with oldMethodLocations, with null for locations that
		// have no stored count. Those locations are skipped below.
		List<Long> existingMethodUsageCounts = getValues(oldMethodLocations);

		List<String> methodLocationsToRemove = new ArrayList<>();
		PairList<String, Long> newMethodLocationsAndMethodUsages = new PairList<>();

		for (int i = 0; i < oldMethodLocations.size(); i++) {
			Long methodUsageCount = existingMethodUsageCounts.get(i);

			if (methodUsageCount == null) {
				continue;
			}

			String oldMethodLocation = oldMethodLocations.get(i);
			methodLocationsToRemove.add(oldMethodLocation);

			String newMethodLocation = oldToNewMethodLocations.get(oldMethodLocation);
			// An old location mapped to null has its count deleted, not moved. A count moved onto
			// a new location replaces any count already stored there instead of being added to it.
			if (newMethodLocation != null) {
				newMethodLocationsAndMethodUsages.add(newMethodLocation, methodUsageCount);
			}
		}

		removeValues(methodLocationsToRemove);
		// Removal must happen before setting. Otherwise a location that is both an old and a new
		// location would lose its moved count. For example, with A->B and B->C, A and B are
		// removed first, then B gets A's count and C gets B's count.
		setValues(newMethodLocationsAndMethodUsages);
	}
}
