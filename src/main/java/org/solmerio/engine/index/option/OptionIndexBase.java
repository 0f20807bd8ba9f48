package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of indexes storing option values by key (see {@link OptionRegistryBase} for the form
 * of the keys).
 */
public abstract class OptionIndexBase extends IndexBase {

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		super(store);
	}

	/** Returns the option stored under the key, or null. */
	public IOption getValue(String key) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(key));
	}

	/** Stores the option under the key. */
	public void setValue(String key, IOption option) throws StorageException {
		store.putWithString(key, StorageUtils.serialize(option));
	}

	/** Removes the option stored under the key. */
	public void removeValue(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Returns the keys and options of all entries whose key starts with the prefix, ordered by key. */
	public PairList<String, IOption> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<String, IOption> result = new PairList<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			IOption option = StorageUtils.deserialize(entries.getSecond(i));
			result.add(StringUtils.bytesToString(entries.getFirst(i)), option);
		}
		return result;
	}
}
