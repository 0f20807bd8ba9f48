package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores all artifacts for all Artifactory instances globally that
 * have been identified as archives or containers (e.g., zip, jar, docker), mapped by revision and content hash.
 * <p>
 * Keeps track of all downloaded binary content so it can be checked whether the contents already have been
 * downloaded.
 * <p>
 * <b>There can only be one of this index in the whole system!</b>
 */
@Index(name = ArtifactoryGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ArtifactoryGlobalArchiveContentIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "artifactory-global-archive-content";

	/** A key prefix for the index used when a file is stored. */
	private static final byte[] HASH_TO_CONTENT_KEY_PREFIX = { 1 };

	// Separates the revision storage key from the content hash inside content keys.
	private static final byte[] HASH_TO_CONTENT_KEY_DELIMITER = StringUtils.stringToBytes("#-#-#");

	// Prefixes 1, 2 and 3 must stay distinct so that a prefix scan returns only one kind of entry.
	private static final byte[] LAST_ACCESSED_HASH_KEY_PREFIX = { 2 };

	private static final byte[] REVISION_TO_ALL_HASHES_KEY_PREFIX = { 3 };

	/** very fast 64bit non-cryptographic hash */
	private static final XXHash64 FAST_HASHER = XXHashFactory.fastestInstance().hash64();

	/** Constructor. */
	public ArtifactoryGlobalArchiveContentIndex(IStore store) {
		super(store);
	}

	/** Stores the content for a given revision and returns the content hash. */
	@Nonnull
	public byte[] setContent(@Nonnull CommitTreeRevision revision, @Nonnull byte[] content) throws StorageException {
		// The 64-bit hash with seed 0 is stored as bytes. It also forms the key suffix, so
		// identical content under two revisions is stored twice.
		byte[] contentHash = ByteArrayUtils.longToByteArray(FAST_HASHER.hash(content, 0, content.length, 0));
		byte[] contentKey = makeContentKey(revision, contentHash);
		// If the key already exists, the timestamp and the hash lookup are left untouched as well.
		if (store.get(contentKey) == null) {
			// only write to the store if the key is not already present
			updateLastAccessedTimestamp(revision);
			// The hash is recorded before the content is written, so content that reaches the
			// store can always be found by the removal sweep.
			addContentHashToRevisionLookup(revision, contentHash);
			store.put(contentKey, content);
		}
		return contentHash;
	}

	/**
	 * Keep track of the content hashes that are associated with a revision by storing them as a serialized
	 * blob mapped by the CommitTreeRevision key. Does a synchronized read and write, so no update is lost.
	 */
	private void addContentHashToRevisionLookup(@Nonnull CommitTreeRevision revision, @Nonnull byte[] contentHash) throws StorageException {
		byte[] key = makeRevisionToHashLookupKey(revision);
		// The lock name depends only on the class, so all concurrent additions share one lock.
		runLocked(ArtifactoryGlobalArchiveContentIndex.class.getName() + "-add-entry-lock", () -> {
			HashSet<ByteArrayWrapper> result = StorageUtils.deserialize(store.get(key));
			// A null result means no hash has been recorded for this revision yet.
			if (result == null) {
				result = new HashSet<>();
			}
			result.add(new ByteArrayWrapper(contentHash));
			store.put(key, StorageUtils.serialize(result));
		});
	}

	private static byte[] makeRevisionToHashLookupKey(@Nonnull CommitTreeRevision revision) {
		return ByteArrayUtils.concat(REVISION_TO_ALL_HASHES_KEY_PREFIX, revision.toStorageKey());
	}

	/** Returns the content for the given revision and content hashes. */
	@Nonnull
	public List<byte[]> getContent(@Nonnull CommitTreeRevision revision, @Nonnull List<byte[]> contentHashes) throws StorageException {
		List<byte[]> bytes =
				store.get(CollectionUtils.map(contentHashes, hash -> makeContentKey(revision, hash)));
		// Reads also refresh the timestamp. A revision that is only read therefore gets a
		// last-accessed entry without any hash lookup.
		updateLastAccessedTimestamp(revision);
		return bytes;
	}

	private void updateLastAccessedTimestamp(CommitTreeRevision revision) throws StorageException {
		byte[] lastUpdatedTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());
		store.put(makeLastAccessedKey(revision), lastUpdatedTimestamp);
	}

	/** Creates a key for the hash to content index. */
	private static byte[] makeContentKey(CommitTreeRevision ctr, byte[] hash) {
		// A null hash maps to the one-byte prefix alone, regardless of the revision.
		if (hash == null) {
			return HASH_TO_CONTENT_KEY_PREFIX;
		}
		return ByteArrayUtils.concat(makeContentKeyPrefix(ctr), hash);
	}

	/** Creates a key prefix for the hash to content index. */
	private static byte[] makeContentKeyPrefix(CommitTreeRevision ctr) {
		return ByteArrayUtils.concat(HASH_TO_CONTENT_KEY_PREFIX, ctr.toStorageKey(), HASH_TO_CONTENT_KEY_DELIMITER);
	}

	private static byte[] makeLastAccessedKey(CommitTreeRevision ctr) {
		return ByteArrayUtils.concat(LAST_ACCESSED_HASH_KEY_PREFIX, ctr.toStorageKey());
	}

	private PairList<byte[], Long> getAllLastAccessedEntries() throws StorageException {
		PairList<byte[], Long> result = new PairList<>();
		// Drops the one-byte prefix, so a key {2, k...} yields the revision storage key k.
		store.scan(LAST_ACCESSED_HASH_KEY_PREFIX, (key, value) -> result.add(
				Arrays.copyOfRange(key, 1, key.length),
				ByteArrayUtils.byteArrayToLong(value)));
		return result;
	}

	/**
	 * Removes all entries that were last accessed before the given timestamp.
	 *
	 * @return the commit tree revisions that were removed.
	 */
	public Set<CommitTreeRevision> removeAllEntriesLastAccessedBefore(long timestamp) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		Set<CommitTreeRevision> commitTreeRevisionsToRemove = new HashSet<>();
		for (Pair<byte[], Long> entry : getAllLastAccessedEntries()) {
			// The comparison is strict, so an entry accessed exactly at the timestamp is kept.
			if (entry.getSecond() < timestamp) {
				CommitTreeRevision revisionFromLastAccessKey = CommitTreeRevision.fromStorageKey(entry.getFirst());
				commitTreeRevisionsToRemove.add(revisionFromLastAccessKey);
				// Re-adds the prefix to rebuild the full last-accessed key.
				keysToRemove.add(
						ByteArrayUtils.concat(LAST_ACCESSED_HASH_KEY_PREFIX, entry.getFirst()));
			}
		}
		for (CommitTreeRevision revisionToRemove : commitTreeRevisionsToRemove) {
			byte[] hashLookupKey = makeRevisionToHashLookupKey(revisionToRemove);
			HashSet<ByteArrayWrapper> hashesToRemove = StorageUtils.deserialize(store.get(hashLookupKey));
			// a revision may only have been read, so no hashes were recorded for it
			if (hashesToRemove != null) {
				for (ByteArrayWrapper hash : hashesToRemove) {
					keysToRemove.add(makeContentKey(revisionToRemove, hash.getBytes()));
				}
			}
			keysToRemove.add(hashLookupKey);
		}
		// All keys go out in one call; the list is empty when nothing has expired.
		store.remove(keysToRemove);
		// Callers use these revisions to clean up per-project data.
		return commitTreeRevisionsToRemove;
	}

	/** Checks if the index has content for the given revision and content hash. */
	public boolean hasContent(CommitTreeRevision revision, byte[] hash) throws StorageException {
		return store.get(makeContentKey(revision, hash)) != null;
	}
}
