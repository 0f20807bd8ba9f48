package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.CompactionPriority;
import org.rocksdb.CompactionStyle;
import org.rocksdb.HistogramType;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Slice;
import org.rocksdb.Snapshot;
import org.rocksdb.Statistics;
import org.rocksdb.StatsLevel;

/**
 * Enhances TeamStore with RocksDB.
 */
public class RocksDBStorageSystemProvider
		extends SingleStoreStorageSystemProviderBase
		implements ISnapshotBackupCapability {

	/**
	 * System property that can be used to override RocksDB's default limit of
	 * open files.
	 */
	private static final String MAX_OPEN_FILES_PROPERTY = "com.melnevo.storage.rocksdb.max-open-files";

	/** Set to not set any explicit value. */
	private static final int MAX_OPEN_FILES_NOT_SET = -42;

	/** The maximum number of open files specified on the command line. */
	private static final int MAX_OPEN_FILES = Integer
			.parseInt(System.getProperty(MAX_OPEN_FILES_PROPERTY,
					Integer.toString(MAX_OPEN_FILES_NOT_SET)));

	/** {@link Options}. */
	private final Options options = new Options();

	/** {@link Cache}. */
	private final Cache cache;

	/** The database. */
	private final RocksDB db;

	/** Constructor. */
	public RocksDBStorageSystemProvider(File dir, int cacheSizeMB,
			Map<String, String> detailSettings) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);

		// The map is copied because each setting is removed as it is applied; the caller's map
		// stays unchanged and the leftover keys are the unknown settings.
		detailSettings = new HashMap<>(detailSettings);

		/* apply overridable settings */
		BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();
		applyRecommendedSettings(tableConfig, detailSettings);
		applyFurtherSettings(tableConfig, detailSettings);

		// A key that neither apply method consumed is rejected, so a misspelt setting fails
		// construction instead of being ignored.
		if (!detailSettings.isEmpty()) {
			throw new StorageException("Unknown/unsupported detail settings: "
					+ StringUtils.concat(detailSettings.keySet(), ", "));
		}

		/* apply non-overridable settings */
		this.cache = new LRUCache(cacheSizeMB * 1024L * 1024);
		// The cache built above takes its size in MB, converted with long arithmetic so that sizes
		// above 2047 MB do not overflow; 512 becomes 536870912 bytes.
		tableConfig.setBlockCache(cache);

		// The table config is attached only once all its settings, including the block cache, are
		// set.
		options.setTableFormatConfig(tableConfig);

		try {
			// This creates the directory contents if they are missing, since create-if-missing was
			// set above.
			this.db = RocksDB.open(this.options, dir.getAbsolutePath());
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}

		init(new RocksDBStore(this.db, this));
	}

	/**
	 * Applies further settings for RocksDB (not documented as recommended
	 * settings).
	 */
	private void applyFurtherSettings(BlockBasedTableConfig tableConfig,
			Map<String, String> detailSettings) {
		options.setCreateIfMissing(true);
		// -42 means the system property was not given, so RocksDB keeps its own limit.
		if (MAX_OPEN_FILES != MAX_OPEN_FILES_NOT_SET) {
			options.setMaxOpenFiles(MAX_OPEN_FILES);
		}
		// A max-open-files detail setting is applied after the system property, so it takes
		// precedence.
		applyOptionalIntOption("max-open-files", options::setMaxOpenFiles,
				detailSettings);
		// Ten bits per key for the bloom filter; the second argument selects the block-based
		// filter format.
		tableConfig.setFilter(new BloomFilter(10, true));
		options.setCompactionStyle(CompactionStyle.LEVEL);

		// 67108864 bytes is 64 MiB, used for both write buffers and target file size.
		applyIntOption("write-buffer-size", 67108864,
				options::setWriteBufferSize, detailSettings);
		applyIntOption("max-write-buffer-number", 3,
				options::setMaxWriteBufferNumber, detailSettings);
		applyIntOption("target-file-size-base", 67108864,
				options::setTargetFileSizeBase, detailSettings);
		applyIntOption("level0-file-num-compaction-trigger", 8,
				options::setLevel0FileNumCompactionTrigger, detailSettings);
		// The level-0 triggers rise 8 < 17 < 24: compaction starts first, then writes slow down,
		// and only then do they stop.
		applyIntOption("level0-slowdown-writes-trigger", 17,
				options::setLevel0SlowdownWritesTrigger, detailSettings);
		applyIntOption("level0-stop-writes-trigger", 24,
				options::setLevel0StopWritesTrigger, detailSettings);
		applyIntOption("num-levels", 4, options::setNumLevels, detailSettings);
		// The base is 512 MiB with a multiplier of 8, over 4 levels.
		applyIntOption("max-bytes-for-level-base", 536870912,
				options::setMaxBytesForLevelBase, detailSettings);
		applyIntOption("max-bytes-for-level-multiplier", 8,
				options::setMaxBytesForLevelMultiplier, detailSettings);

		applyBooleanOption("prefix-table", true, value -> {
			if (value) {
				// The prefix is 4 bytes long, the length of the int store id that keys are scanned
				// by in the snapshot code below.
				options.useFixedLengthPrefixExtractor(4);
				options.setMemtablePrefixBloomSizeRatio(0.01);
			}
		}, detailSettings);
	}

	/**
	 * Applies recommended settings for RocksDB.
	 */
	private void applyRecommendedSettings(BlockBasedTableConfig tableConfig,
			Map<String, String> detailSettings) {
		applyOptionalIntOption("stats-dump-period-sec",
				options::setStatsDumpPeriodSec, detailSettings);
		applyBooleanOption("details-statistics", false, value -> {
			if (value) {
				options.setStatistics(
						new Statistics(EnumSet.allOf(HistogramType.class)));
				options.statistics().setStatsLevel(StatsLevel.ALL);
			}
		}, detailSettings);
		applyBooleanOption("level-compaction-dynamic-bytes", true,
				options::setLevelCompactionDynamicLevelBytes, detailSettings);
		applyIntOption("max-background-compactions", 4,
				options::setMaxBackgroundCompactions, detailSettings);
		applyIntOption("max-background-flushes", 2,
				options::setMaxBackgroundFlushes, detailSettings);
		// 1048576 bytes is 1 MiB.
		applyIntOption("bytes-per-sync", 1048576,
				options::setBytesPerSync, detailSettings);
		applyCompationPriorityOption("compaction-priority",
				CompactionPriority.MinOverlappingRatio,
				options::setCompactionPriority, detailSettings);
		// Table blocks are 16 KiB.
		applyLongOption("block-size", 16384L,
				tableConfig::setBlockSize, detailSettings);
		applyBooleanOption("cache-index-and-filter-blocks", true,
				tableConfig::setCacheIndexAndFilterBlocks, detailSettings);
		applyBooleanOption("pin-l0-filter-and-index-blocks-in-cache", true,
				tableConfig::setPinL0FilterAndIndexBlocksInCache,
				detailSettings);
	}

	/**
	 * Parses a boolean from a detail setting. If not given, a default value is
	 * used.
	 */
	private static void applyBooleanOption(String key, boolean defaultValue,
			Consumer<Boolean> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter, Boolean::valueOf,
				detailSettings);
	}

	/**
	 * Parses a int from a detail setting. If not given, a default value is
	 * used.
	 */
	private static void applyIntOption(String key, int defaultValue,
			Consumer<Integer> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter, Integer::parseInt,
				detailSettings);
	}

	/**
	 * Parses a int from a detail setting. If not given, no default value is
	 * applied and the value is left unchanged.
	 */
	private static void applyOptionalIntOption(String key,
			Consumer<Integer> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, null, setter, Integer::parseInt,
				detailSettings);
	}

	/**
	 * Parses a long from a detail setting. If not given, a default value is
	 * used.
	 */
	private static void applyLongOption(String key, long defaultValue,
			Consumer<Long> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter, Long::parseLong,
				detailSettings);
	}

	/**
	 * Parses a {@link CompactionPriority} from a detail setting. If not given,
	 * a default value is used.
	 */
	private static void applyCompationPriorityOption(String key,
			CompactionPriority defaultValue,
			Consumer<CompactionPriority> setter,
			Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter,
				value -> EnumUtils.valueOfIgnoreCase(CompactionPriority.class,
						value),
				detailSettings);
	}

	/**
	 * Parses a value from a detail setting and applies it using the setter.
	 * If it is not given, a default value is used.
	 */
	private static <T> void applyOptionWithDefault(String key,
			T defaultValue, Consumer<T> setter,
			Function<String, T> parser, Map<String, String> detailSettings) {
		// Removing the key marks it consumed. A value that cannot be parsed throws out of the
		// constructor. Boolean.valueOf reads anything but "true" (in any case) as false.
		String value = detailSettings.remove(key);
		if (value != null) {
			setter.accept(parser.apply(value));
		} else if (defaultValue != null) {
			setter.accept(defaultValue);
		}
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
		// The base class is closed before the database, and the database before the options and
		// cache it was opened with.
		super.close();
		db.close();
		options.close();
		cache.close();
	}

	/** {@inheritDoc} */
	@Override
	public String getStorageInfo() throws StorageException {
		return super.getStorageInfo() + "\n\n" + options.statistics();
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "RocksDB";
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(
			Class<T> capability) {
		if (capability == ISnapshotBackupCapability.class) {
			// The cast holds because the requested class is exactly an interface this class
			// implements.
			return Optional.of((T) this);
		}
		return super.getCapability(capability);
	}

	/** {@inheritDoc} */
	@Override
	public void createSnapshotBackup(ISnapshotConsumer snapshotConsumer)
			throws StorageException, IOException {
		// One snapshot serves both the meta-data and every store, so the backup reflects a single
		// point in time. It is released in finally, even if the consumer throws.
		Snapshot snapshot = db.getSnapshot();

		try {
			/*
			 * Number of the store (id) and extracted information from its name
			 * in the meta-data.
			 */
			PairList<Integer, Pair<String, String>> idToStorageSystemAndStoreName = loadMetaDataFromSnapshot(
					snapshot);

			for (int i = 0; i < idToStorageSystemAndStoreName.size(); ++i) {
				snapshotConsumer.startStore(
						idToStorageSystemAndStoreName.getSecond(i).getFirst(),
						idToStorageSystemAndStoreName.getSecond(i).getSecond());

				scanAndWriteSingleStoreSnapshot(
						idToStorageSystemAndStoreName.getFirst(i), snapshot,
						snapshotConsumer);

				snapshotConsumer.endStore();
			}
		} finally {
			db.releaseSnapshot(snapshot);
		}
	}

	/**
	 * Loads the meta-data (which stores with which name and storage-system
	 * class exist) from the snapshot. Deletion entries are skipped.
	 * 
	 * @return for each store id the pair of storage system class name and
	 *         store name.
	 */
	private PairList<Integer, Pair<String, String>> loadMetaDataFromSnapshot(
			Snapshot snapshot) throws StorageException {
		PairList<Integer, Pair<String, String>> idToStorageSystemAndStoreName = new PairList<>();
		try (Slice upperBound = new Slice(
				StorageUtils.generatePrefixEndKey(META_DATA_STORE_PREFIX));
				ReadOptions options = new ReadOptions()) {
			options.setSnapshot(snapshot);
			// The upper bound is the end key of the meta-data prefix, so iteration stops after the
			// last meta-data entry.
			options.setIterateUpperBound(upperBound);
			try (RocksIterator iterator = db.newIterator(options)) {
				iterator.seek(META_DATA_STORE_PREFIX);
				while (iterator.isValid()) {
					// Each meta-data value holds a store id as an int. Deletion entries are
					// skipped.
					int storeId = ByteArrayUtils.byteArrayToInt(iterator.value());
					byte[] key = iterator.key();
					if (!ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
						idToStorageSystemAndStoreName.add(storeId,
								getStorageSystemAndStoreFromMetaDataKey(key));
					}
					iterator.next();
				}
				RocksDBStore.checkStatus(iterator);
			}
		}
		return idToStorageSystemAndStoreName;
	}

	/**
	 * Writes an entire store to the snapshot consumer.
	 */
	private void scanAndWriteSingleStoreSnapshot(int storeId, Snapshot snapshot,
			ISnapshotConsumer snapshotConsumer)
			throws StorageException, IOException {
		try (Slice upperBound = new Slice(
				ByteArrayUtils.intToByteArray(storeId + 1));
				ReadOptions options = new ReadOptions()) {
			options.setSnapshot(snapshot);
			// The range runs from the encoded store id up to, but excluding, the next id; for
			// store 5 it covers the keys from the encoding of 5 to that of 6.
			options.setIterateUpperBound(upperBound);

			try (RocksIterator iterator = db.newIterator(options)) {
				iterator.seek(ByteArrayUtils.intToByteArray(storeId));
				while (iterator.isValid()) {
					snapshotConsumer.writeKeyValue(iterator.key(),
							iterator.value());
					iterator.next();
				}
				RocksDBStore.checkStatus(iterator);
			}
		}
	}
}
