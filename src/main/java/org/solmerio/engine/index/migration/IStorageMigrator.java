package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;

/**
 * Migrates the data of a store from the storage system version before {@link #getVersion()} to
 * that version.
 */
public interface IStorageMigrator {

	/** Returns the version the store is migrated to. */
	EStorageSystemVersion getVersion();

	/**
	 * Data that a migration may need beyond the store itself (e.g. the configuration of the project whose stores are
	 * migrated), at most one object per class.
	 */
	class MigrationContext {

		/** The context objects by their class. */
		private final Map<Class<?>, Object> objects = new HashMap<>();

		/** Adds the given object, replacing an object of the same class added before. */
		public void add(Object object) {
			objects.put(object.getClass(), object);
		}
	}
}
