package org.solmerio.engine.index.migration;

import java.util.List;

/**
 * A migrator that needs the data of further stores of the storage system besides the migrated one.
 * These stores must stay readable during the migration.
 */
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns the names of the stores read besides the migrated one. */
	List<String> getInputStoreNames();
}
