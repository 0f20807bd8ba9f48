package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Creates new, empty temporary stores in a storage system (e.g. for migrations or transactions
 * too large for memory).
 */
public class StoreFactory implements IFactory<IStore, StorageException> {

	/** Cache size (in MB) of temporary on-disk storage. */
	private static final int TEMPORARY_CACHE_SIZE_MB = 64;

	/** The storage system holding the stores. */
	private final IStorageSystem storageSystem;

	/** Number of stores created so far. */
	private int storeCount = 0;

	/** Constructor. */
	public StoreFactory(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Creates a new, empty store. */
	@Override
	public synchronized IStore create() throws StorageException {
		storeCount += 1;
		String storeName = "temp-store-" + storeCount;
		storageSystem.removeStore(storeName);
		return storageSystem.openStore(storeName);
	}

	/** Creates a new, empty directory for temporary storage below the working directory. */
	public static File createTemporaryStorageDirectory(String workingDirectory, String name) throws IOException {
		Path parent = Path.of(workingDirectory);
		Files.createDirectories(parent);
		return Files.createTempDirectory(parent, name).toFile();
	}

	/**
	 * Runs the action with a factory creating stores in a temporary on-disk database in the given
	 * directory. The directory is deleted afterwards.
	 */
	public static <E extends Exception> void runWithTemporaryOnDiskStoreFactory(
			CollectionUtils.ConsumerWithException<StoreFactory, E> action, File directory)
			throws E, StorageException {
		RocksDBStorageSystemProvider provider = new RocksDBStorageSystemProvider(directory, TEMPORARY_CACHE_SIZE_MB,
				Collections.emptyMap());
		try {
			action.accept(new StoreFactory(provider.openStorageSystem("temporary")));
		} finally {
			provider.close();
			deleteRecursively(directory.toPath());
		}
	}

	/** Deletes the directory with all its contents. */
	private static void deleteRecursively(Path directory) throws StorageException {
		if (!Files.exists(directory)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(directory)) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new StorageException("Could not delete temporary storage " + directory, e);
		}
	}
}
