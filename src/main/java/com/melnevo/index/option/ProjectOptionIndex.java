package com.melnevo.index.option;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the project options of a project. Keys have the form
 * {@code projectId:optionName}.
 */
@Index(name = ProjectOptionIndex.INDEX_NAME)
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		super(store);
	}

	/** Returns the keys of all stored options. */
	public List<String> getAllKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Stores the given options by key, replacing options stored under the same keys. */
	public void setValues(PairList<String, IOption> keysAndOptions) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>(keysAndOptions.size());
		for (int i = 0; i < keysAndOptions.size(); i++) {
			keysValues.add(keysAndOptions.getFirst(i), StorageUtils.serialize(keysAndOptions.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/** Removes the options stored under the given keys. */
	public void removeValues(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}
}
