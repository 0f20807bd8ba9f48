package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;

/**
 * Stores for each method (by {@link MethodLocation#toIndexKey()}) the issues in whose context the method was changed,
 * each with the timestamp of the latest change for the issue.
 */
@Index(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MethodIssueIndex extends SerializationBasedValueIndexBase<HashMap<String, Long>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tga-method-issues";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the issue mappings (issue ID to timestamp) of the given locations, in the same order. Locations that
	 * are <code>null</code> or have no mappings yield an empty (modifiable) map.
	 */
	public List<Map<String, Long>> getMappingsForLocations(List<MethodLocation> locations) throws StorageException {
		List<String> keys = new ArrayList<>();
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < locations.size(); i++) {
			if (locations.get(i) != null) {
				keys.add(locations.get(i).toIndexKey());
				positions.add(i);
			}
		}
		List<HashMap<String, Long>> values = getValues(keys);

		List<Map<String, Long>> result = new ArrayList<>(locations.size());
		for (int i = 0; i < locations.size(); i++) {
			result.add(new HashMap<>());
		}
		for (int i = 0; i < positions.size(); i++) {
			if (values.get(i) != null) {
				result.get(positions.get(i)).putAll(values.get(i));
			}
		}
		return result;
	}

	/**
	 * Updates the mappings for a commit: removes the mappings of the deleted locations, maps the added locations to
	 * the given issues at the given timestamp and stores the given mappings for the changed methods.
	 */
	public void updateMappings(List<String> issueIds, long timestamp, List<MethodLocation> deletedLocations,
			List<MethodLocation> addedLocations, Map<ChangedMethod, Map<String, Long>> changedMethods)
			throws StorageException {
		List<String> deletedKeys = new ArrayList<>();
		for (MethodLocation location : deletedLocations) {
			deletedKeys.add(location.toIndexKey());
		}
		removeValues(deletedKeys);

		PairList<String, HashMap<String, Long>> newValues = new PairList<>();
		HashMap<String, Long> addedMapping = new HashMap<>();
		for (String issueId : issueIds) {
			addedMapping.put(issueId, timestamp);
		}
		for (MethodLocation location : addedLocations) {
			newValues.add(location.toIndexKey(), new HashMap<>(addedMapping));
		}
		changedMethods.forEach(
				(changedMethod, mapping) -> newValues.add(changedMethod.getLocation().toIndexKey(), new HashMap<>(mapping)));
		setValues(newValues);
	}
}
