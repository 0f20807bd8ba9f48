package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;

/**
 * Entry of an {@link IndexSchema}: the index class stored in a store and the storage options of
 * that store.
 */
public class SchemaEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions;

	/** Creates an entry with the options given in the {@link Index} annotation of the class (if any). */
	public SchemaEntry(Class<? extends IStorageIndex> indexClass) {
		this(indexClass, getAnnotatedOptions(indexClass));
	}

	/** Creates an entry with the given options. */
	public SchemaEntry(Class<? extends IStorageIndex> indexClass, EStorageOption[] storageOptions) {
		this.indexClass = indexClass.getName();
		this.storageOptions = EnumSet.noneOf(EStorageOption.class);
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/** Returns the options of the {@link Index} annotation of the class, or none. */
	private static EStorageOption[] getAnnotatedOptions(Class<?> indexClass) {
		Index index = indexClass.getAnnotation(Index.class);
		if (index == null) {
			return new EStorageOption[0];
		}
		return index.options();
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Returns the storage options. */
	public Set<EStorageOption> getStorageOptions() {
		return EnumSet.copyOf(storageOptions);
	}

	/** Returns whether the store uses the given option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return indexClass + " " + storageOptions;
	}
}
