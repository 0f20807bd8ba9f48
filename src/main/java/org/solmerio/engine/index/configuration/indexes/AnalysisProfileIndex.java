package org.solmerio.engine.index.configuration.indexes;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the analysis profiles by name.
 */
@Index(name = AnalysisProfileIndex.INDEX_NAME)
public class AnalysisProfileIndex extends SerializationBasedValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		super(store);
	}

	/** Returns the profile with the given name, or null. */
	public AnalysisProfile getValue(String name) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(name));
	}

	/** Stores the profile under the given name. */
	public void setValue(String name, AnalysisProfile profile) throws StorageException {
		store.putWithString(name, StorageUtils.serialize(profile));
	}

	/** Removes the profile with the given name. */
	public void removeValue(String name) throws StorageException {
		store.removeWithString(name);
	}

	/** Returns the names and profiles of all profiles, ordered by name. */
	public PairList<String, AnalysisProfile> getAllEntries() throws StorageException {
		PairList<String, AnalysisProfile> result = new PairList<>();
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(store);
		for (int i = 0; i < entries.size(); i++) {
			AnalysisProfile profile = StorageUtils.deserialize(entries.getSecond(i));
			result.add(entries.getFirst(i), profile);
		}
		return result;
	}

	/** Returns the profiles with the given names (null for unknown names). */
	public List<AnalysisProfile> getValues(List<String> names) throws StorageException {
		return getValues(names, false);
	}

	/** Returns the profiles with the given names; unknown names give null or, if requested, are skipped. */
	public List<AnalysisProfile> getValues(List<String> names, boolean skipMissing) throws StorageException {
		List<AnalysisProfile> result = new ArrayList<>();
		for (String name : names) {
			AnalysisProfile profile = getValue(name);
			if (profile != null || !skipMissing) {
				result.add(profile);
			}
		}
		return result;
	}

	/** Returns whether a profile of the given name exists. */
	public boolean containsKey(String name) throws StorageException {
		return store.getWithString(name) != null;
	}
}
