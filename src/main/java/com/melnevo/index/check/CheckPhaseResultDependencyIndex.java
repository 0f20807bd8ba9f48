package com.melnevo.index.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Stores for each file the phase results that the checks queried while analyzing it (as keys "Phase#value"), so that
 * the check results of the file depend on these phase results.
 */
@Index(name = CheckPhaseResultDependencyIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CheckPhaseResultDependencyIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "check-phase-result-dependencies";

	/** Constructor. */
	public CheckPhaseResultDependencyIndex(IStore store) {
		super(store);
	}

	/** Stores the queried phase results of the file; an empty list removes its entry. */
	public void setDependencies(String uniformPath, List<String> phaseResultKeys) throws StorageException {
		if (phaseResultKeys.isEmpty()) {
			store.removeWithString(uniformPath);
		} else {
			store.putWithString(uniformPath, StorageUtils.serialize(new ArrayList<>(phaseResultKeys)));
		}
	}

	/** Returns the files that queried any of the given phase results (keys "Phase#value" or "Phase"). */
	public List<String> getFilesDependingOnAny(Set<String> phaseResultKeys) throws StorageException {
		List<String> files = new ArrayList<>();
		if (phaseResultKeys.isEmpty()) {
			return files;
		}
		for (Pair<String, byte[]> entry : StorageUtils.listStringKeysAndValues(store)) {
			if (!Collections.disjoint(phaseResultKeys, StorageUtils.<List<String>> deserialize(entry.getSecond()))) {
				files.add(entry.getFirst());
			}
		}
		return files;
	}

	/** Removes the entries of the files. */
	public void removeDependenciesOfFiles(List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}
}
