package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A base class implementing the deduplicating migration of the values in a branched store, commit by commit.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

    /** The key for the only "branch/commit" in the storage without an actual branched commit. */
    protected static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";
    private final EStorageSystemVersion version;

    /** Whether the stores should be wrapped in a {@link CompressingStore} */
    private boolean compressingStores;

    /**
     * The input store, wrapped in a {@link CompressingStore} if {@link #compressingStores} is set.
     */
    private IStore inputStore;

    /**
     * The output store, wrapped in a {@link CompressingStore} if {@link #compressingStores} is set.
     */
    private IStore outputStore;

    /** A cache mapping old values to migrated values in order to deduplicate migrated values */
    private final Map<ByteArrayWrapper, byte[]> migrationCache = new HashMap<>();

    /** Constructor */
    public BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
        this.version = version;
        this.compressingStores = compressingStores;
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return version;
    }

    @Override
    public void migrate(IStore input, IStore output,
            IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
        // The cache is cleared on each run. Otherwise entries from an earlier input could be
        // reused as migrated values for this one.
        migrationCache.clear();
        // Input and output are wrapped alike, so values are read and written in the same encoding.
        inputStore = getCompressedStoreIfNeeded(input);
        outputStore = getCompressedStoreIfNeeded(output);

        List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(inputStore);
        List<BranchCommitInfo> infos = new ArrayList<>();
        for (byte[] commitKey : commitKeys) {
            byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey);
            BranchCommitInfo branchInfo = BranchedStoreUtils.readCommit(commitName, inputStore);
            infos.add(branchInfo);
        }
        // Sort by timestamp to ensure that cache lookups always point to earlier branches and commits
        infos.sort(Comparator.comparing(info -> BranchedStoreUtils.parseCommitName(info.getCommitName()).getSecond()));

        for (BranchCommitInfo branchInfo : infos) {
            migrateValuesForCommit(branchInfo);
        }
    }

    private IStore getCompressedStoreIfNeeded(IStore store) {
        if (compressingStores) {
            return new CompressingStore(store);
        }
        return store;
    }

    private void migrateValuesForCommit(BranchCommitInfo branchInfo) throws StorageException {
        byte[] commitName = branchInfo.getCommitName();
        BranchCommitInsertingStore outputStoreAsInsertingStore =
                new BranchCommitInsertingStore(outputStore, commitName, branchInfo.getParentCommitName());

        // With a null key this yields the prefix shared by all entries of the commit. Its length
        // is the offset that the callback strips from scanned keys.
        byte[] commitEntryKey = BranchCommitReadingStore.commitEntryKey(commitName, null);
        DeduplicatingKeyValueCallback callback = new DeduplicatingKeyValueCallback(commitName, commitEntryKey.length);
        inputStore.scan(commitEntryKey, callback);

        // Deletions go through the inserting store first, then the migrated values.
        outputStoreAsInsertingStore.remove(callback.deletedKeys);
        outputStoreAsInsertingStore.put(callback.migratedValues);
        // Cached results are written to the raw output store under the full commit entry key. They
        // are already either a stored value, a tombstone or a digest, so they bypass the inserting
        // store.
        outputStore.put(callback.deduplicatedMigratedValues);
    }

    /**
     * An overridable method that allows subclasses to also drop (and completely skip migration of) old values. By
     * default, this method always returns false and does not drop any values.
     */
    protected boolean shouldSkipEntry(byte[] originalKey) {
        return false;
    }

    /**
     * An overridable method that allows subclasses to also migrate keys. By default, this method simply returns the key
     * that it was provided with.
     */
    protected byte[] migrateKey(byte[] originalKey) {
        return originalKey;
    }

    private byte[] migrateAndCache(byte[] originalKey, ByteArrayWrapper wrappedValue) throws StorageException {
        // The cache key is the raw stored value, which may be a data reference. Migration sees the
        // resolved value.
        byte[] result = migrateValue(originalKey,
                BranchCommitReadingStore.resolveDataReference(wrappedValue.getBytes(), inputStore));
        // Null results are never cached, so a repeated value is migrated again and deleted again.
        if (result == null) {
            return null;
        }
        cacheResult(wrappedValue, result);
        return result;
    }

    /**
     * Actual values and tombstones are cached as they are. Any other result is cached as its SHA-1
     * digest, so later duplicates store only the digest instead of repeating the full value.
     */
    private void cacheResult(ByteArrayWrapper key, byte[] value) {
        if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
            migrationCache.put(key, value);
        } else {
            migrationCache.put(key, Digester.createBinarySHA1Digest(value));
        }
    }

    /** Migrates the given value (looked up at the given key) */
    protected abstract byte[] migrateValue(byte[] originalKey, byte[] resolvedValue) throws StorageException;

    /** Callback that deduplicates retained references by using a {@link #migrationCache} */
    private class DeduplicatingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {
        private final byte[] commitName;
        /** The migrated entries */
        private final PairList<byte[], byte[]> migratedValues = new PairList<>();

        /** The cached migrated values to be put directly at the commit entry key */
        private final PairList<byte[], byte[]> deduplicatedMigratedValues = new PairList<>();

        /** The keys that should be deleted after migration. */
        private final List<byte[]> deletedKeys = new ArrayList<>();

        private final int keyOffset;

        private DeduplicatingKeyValueCallback(byte[] commitName, int keyOffset) {
            this.commitName = commitName;
            this.keyOffset = keyOffset;
        }

        @Override
        protected void callbackWithException(byte[] originalKeyWithOffset, byte[] originalValue) throws StorageException {
            // Strips the commit entry prefix, leaving the plain key that subclasses see.
            byte[] originalKey = Arrays.copyOfRange(originalKeyWithOffset, keyOffset, originalKeyWithOffset.length);

            // Skipped entries are neither written nor deleted in the output.
            if (shouldSkipEntry(originalKey)) {
                return;
            }

            byte[] migratedKey = migrateKey(originalKey);

            // Tombstones are not migrated. Their key is only recorded for deletion.
            if (BranchCommitReadingStore.isTombStone(originalValue)) {
                deletedKeys.add(migratedKey);
                return;
            }

            ByteArrayWrapper wrappedOriginalValue = new ByteArrayWrapper(originalValue);

            byte[] cachedResult = migrationCache.get(wrappedOriginalValue);
            // A hit means an identical value was migrated in an earlier commit, given the
            // timestamp sort. No migration call is made for it.
            if (cachedResult != null) {
                deduplicatedMigratedValues.add(BranchCommitReadingStore.commitEntryKey(commitName, migratedKey),
                        cachedResult);
                return;
            }

            byte[] migratedValue = migrateAndCache(originalKey, wrappedOriginalValue);

            // A null migrated value means the entry is dropped, recorded under its migrated key.
            if (migratedValue == null) {
                deletedKeys.add(migratedKey);
            } else {
                migratedValues.add(migratedKey, migratedValue);
            }
        }
    }
}
