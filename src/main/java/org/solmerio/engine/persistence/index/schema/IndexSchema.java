package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The schema of a storage system: which stores exist, which index each holds and with which
 * storage options. The schema itself is kept in the {@link MetaIndex} of the storage system.
 */
public class IndexSchema implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The entries by store name. */
	private final Map<String, SchemaEntry> entries = new TreeMap<>();

	/**
	 * Decorator applied to the stores of indexes opened with this schema, or <code>null</code>. It
	 * is not saved with the schema.
	 */
	private transient IStoreDecorator decorator;

	/**
	 * Sets the decorator applied to the stores of indexes opened from now on (<code>null</code> to
	 * remove it).
	 */
	public void setDecorator(IStoreDecorator decorator) {
		this.decorator = decorator;
	}

	/** Returns the store decorated with the current decorator (if any). */
	public IStore decorate(IStore store) {
		if (decorator == null) {
			return store;
		}
		return decorator.decorate(store);
	}

	/** Adds (or replaces) the entry for the store of the given name. */
	public void addEntry(String storeName, SchemaEntry entry) {
		entries.put(storeName, entry);
	}

	/** Returns the entry for the store of the given name, or <code>null</code>. */
	public SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores with an entry. */
	public UnmodifiableSet<String> getEntryNames() {
		return new UnmodifiableSet<>(entries.keySet());
	}

	/** Returns whether the store of the given name has an entry with the given option. */
	public boolean isStoreUsingOption(String storeName, EStorageOption option) {
		SchemaEntry entry = getEntry(storeName);
		return entry != null && entry.usesOption(option);
	}

	/** Saves this schema in the meta index of the storage system. */
	public void save(IStorageSystem storageSystem) throws StorageException {
		openMetaIndex(storageSystem).setValue(this, IndexSchema.class);
	}

	/** Returns whether a schema was saved in the storage system. */
	public static boolean hasSchema(IStorageSystem storageSystem) throws StorageException {
		return openMetaIndex(storageSystem).getValue(IndexSchema.class) != null;
	}

	/**
	 * Loads the schema saved in the storage system. Throws a {@link SchemaNotFoundException} if
	 * there is none.
	 */
	public static IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = openMetaIndex(storageSystem).getValue(IndexSchema.class);
		if (schema == null) {
			throw new SchemaNotFoundException("No index schema found in storage system");
		}
		return schema;
	}

	/** Opens the meta index of the storage system. */
	private static MetaIndex openMetaIndex(IStorageSystem storageSystem) throws StorageException {
		return new MetaIndex(storageSystem.openStore(MetaIndex.STORE_NAME));
	}
}
