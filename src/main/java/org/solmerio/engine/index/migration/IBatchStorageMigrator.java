package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A migrator that migrates a store as a whole: all data of the old store is collected first and
 * then migrated into the new store in one go.
 */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/**
	 * Migrates the data of the input store into the output store. Temporary stores needed on the
	 * way are created with the given factory.
	 */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;
}
