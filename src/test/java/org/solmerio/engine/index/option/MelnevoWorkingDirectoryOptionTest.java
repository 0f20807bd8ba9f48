/*
 * Checks the fallback rule of the working directory lookup against a storage layer over in-memory
 * storage: the given default is returned until a server option with a directory set is registered,
 * after which that directory is returned.
 */
package org.solmerio.engine.index.option;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Tests reading the working directory from the server options. */
class MelnevoWorkingDirectoryOptionTest {

	/** Without a set or with an empty directory the default applies; a set directory is returned. */
	@Test
	void readsConfiguredOrDefaultDirectory() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The global index schema is saved before any global index is opened from this layer.
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		// No option is registered yet, so the given default comes back.
		assertEquals("/default", MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer, "/default"));

		MelnevoWorkingDirectoryOption option = new MelnevoWorkingDirectoryOption();
		ServerOptionIndex index = storageLayer.openGlobalIndex(ServerOptionIndex.class);
		// The option is registered with its directory still unset, which also yields the default.
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, option, index);
		assertEquals("/default", MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer, "/default"));

		option.workingDirectory = "/work/dir";
		// Registering the same option again, now with a directory set, replaces the stored value,
		// so the lookup returns it instead of the default.
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, option, index);
		assertEquals("/work/dir", MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer, "/default"));
	}
}
