package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the tracked findings of each file, by uniform path.
 */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TrackedFindingsIndex extends SerializationBasedValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}

	/** Returns the findings of the given files in the same order, {@code null} for files without entry. */
	public List<ArrayList<TrackedFinding>> getValuesForUniformPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		return getValues(toKeys(uniformPaths));
	}

	/** Stores the findings of the given files, replacing their stored findings. */
	public void setValuesForUniformPaths(PairList<UniformPath, ArrayList<TrackedFinding>> findingsByPath)
			throws StorageException {
		setValues(findingsByPath.mapFirst(UniformPath::toString));
	}

	/** Removes the findings of the given files. */
	public void removeValuesForUniformPaths(Collection<UniformPath> uniformPaths) throws StorageException {
		removeValues(toKeys(uniformPaths));
	}

	/** Returns the keys of the given files. */
	private static List<String> toKeys(Collection<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return keys;
	}
}
