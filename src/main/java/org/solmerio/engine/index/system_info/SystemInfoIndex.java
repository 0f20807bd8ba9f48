package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index of the latest {@link SystemInfoFragmentBase} of each kind (class) per server process. Fragments that
 * are no longer updated (e.g. of stopped processes) become invalid and are removed when reading.
 */
@Index(name = SystemInfoIndex.INDEX_NAME)
public class SystemInfoIndex extends SerializationBasedValueIndexBase<SystemInfoFragmentBase> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "system-info";

	/** Constructor. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the fragment, replacing the fragment of the same kind of the same process. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		setValue(fragment.getProcessId() + "/" + fragment.getClass().getName(), fragment);
	}

	/** Returns all valid fragments and removes the invalid ones. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		long now = System.currentTimeMillis();
		List<SystemInfoFragmentBase> result = new ArrayList<>();
		List<String> invalidKeys = new ArrayList<>();
		getAllEntries().forEach((key, fragment) -> {
			if (fragment.isValidAt(now)) {
				result.add(fragment);
			} else {
				invalidKeys.add(key);
			}
		});
		removeValues(invalidKeys);
		return result;
	}
}
