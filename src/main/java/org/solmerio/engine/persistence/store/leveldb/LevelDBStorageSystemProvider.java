package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;

import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStore;

/**
 * Provider storing all storage systems in one local, LevelDB-style log-structured database in a
 * directory. The database is run by the RocksDB engine (the LevelDB successor, which also opens
 * databases written by LevelDB) with default settings and the given block cache.
 */
public class LevelDBStorageSystemProvider extends SingleStoreStorageSystemProviderBase {

	/** The options of the database. */
	private final Options options = new Options();

	/** The block cache. */
	private final LRUCache cache;

	/** The database. */
	private final RocksDB db;

	/** Constructor. */
	public LevelDBStorageSystemProvider(File directory, int cacheSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(directory);
		cache = new LRUCache(cacheSizeMB * 1024L * 1024);
		options.setCreateIfMissing(true);
		options.setTableFormatConfig(new BlockBasedTableConfig().setBlockCache(cache));
		try {
			db = RocksDB.open(options, directory.getAbsolutePath());
		} catch (RocksDBException e) {
			options.close();
			cache.close();
			throw new StorageException("Could not open database in " + directory, e);
		}
		init(new RocksDBStore(db, this));
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "LevelDB";
	}

	/** {@inheritDoc} */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		super.close();
		db.close();
		options.close();
		cache.close();
	}
}
