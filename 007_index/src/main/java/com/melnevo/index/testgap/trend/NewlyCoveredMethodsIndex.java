/*
 * Persists, for each commit, a map from partition to the method locations that became covered
 * there, as one compressed blob under the commit's branch-timestamp key. Writers merge new
 * locations into the blob already stored, under a per-commit lock, so concurrent writes for the
 * same commit do not drop each other's entries. Readers decode the blob and either join the
 * locations of chosen partitions or collect file paths across several commits. Rollback deletes
 * every key on a branch that is later than the given timestamp. The nested serializer and
 * deserializer share a field order, so changing one means changing the other.
 */
package com.melnevo.index.testgap.trend;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores the {@link MethodLocation}s of newly covered methods per commit,
 * grouped by partition.
 */
@Index(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class NewlyCoveredMethodsIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The internal name of the index */
	public static final String INDEX_NAME = "newly-covered-methods";

	/** Constructor. */
	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
	}
	@VisibleForTesting
	void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition,
			List<MethodLocation> newlyCoveredMethods)
			throws StorageException {
		// Wraps the single partition in a one-entry map and reuses the map-based overload, so both
		// paths share the same locking and merge logic.
		storeMethodsAsNewlyCovered(commit, Collections.singletonMap(partition, newlyCoveredMethods));
	}
	

	/**
	 * Updates the index for the specified commit. For each entry in the provided
	 * map, the associated key is a partition and the value holds the newly
	 * covered method locations in that partition. These are added to the
	 * locations already stored for the commit.
	 */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition)
			throws StorageException {
		// ensure not to interfere with other calls of this, for exactly the same
		// commit, in other threads
		Lock lock = store.obtainLock(commit.toString());
		try {
			lock.lock();

			// Read-modify-write: the existing blob is decoded first so earlier partitions and
			// locations survive the rewrite. A commit with nothing stored yet decodes to an empty
			// map.
			SetMap<String, MethodLocation> originalValue = deserialize(
					store.get(commit.toBranchTimestampKey()));

			for (Map.Entry<String, List<MethodLocation>> entry : newlyCoveredMethodsByPartition.entrySet()) {
				for (MethodLocation location : entry.getValue()) {
					// Entries are only added here, never removed, so the stored content for a
					// commit can only grow through this method.
					originalValue.add(entry.getKey(), location);
				}
			}

			// Overwrites the whole blob with the merged map. This must happen before the lock is
			// released, or a parallel writer could read the old blob and lose these additions.
			store.put(commit.toBranchTimestampKey(), serialize(originalValue));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the union of 'newly covered methods' stored for the specified
	 * partitions at the specified commit.
	 */
	public @NonNull Set<MethodLocation> getNewlyCoveredMethodLocations(
			CommitDescriptor commit, List<String> partitions) throws StorageException {
		// A commit with no stored data yields an empty map, so the method returns an empty set
		// instead of failing.
		SetMap<String, MethodLocation> result = deserialize(
				store.get(commit.toBranchTimestampKey()));

		Set<MethodLocation> locations = new HashSet<>();
		for (String partition : partitions) {
			// Partitions absent from the stored map contribute nothing. Because the result is a
			// set, a location stored under several requested partitions appears once.
			locations.addAll(result.getCollectionOrEmpty(partition));
		}
		return locations;

	}

	/**
	 * Find all uniform paths of files that have 'newly covered' methods in any of
	 * the provided commits.
	 */
	public <T extends CommitDescriptor> @NonNull Set<String> getUniformPathsWithNewlyCoveredMethodsInCommits(List<T> commits)
			throws StorageException {
		// Builds one key per commit so all blobs are fetched in a single batched store call, in
		// the same order as the commits.
		List<byte[]> keys = CollectionUtils.map(commits, CommitDescriptor::toBranchTimestampKey);
		List<SetMap<String, MethodLocation>> result = deserialize(store.get(keys));
		Set<String> uniformPaths = new HashSet<>();
		for (SetMap<String, MethodLocation> entries : result) {
			// Only the file path of each location is kept; partitions and regions are dropped.
			uniformPaths.addAll(CollectionUtils.map(entries.getValues(), MethodLocation::getUniformPath));
		}
		return uniformPaths;
	}


	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		ArrayList<byte[]> toDelete = new ArrayList<>();

		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();
			// Starting at timestamp + 1 keeps the commit at exactly the rollback timestamp. For
			// example, for timestamp 1000 the scan covers 1001 up to the branch's latest key.
			byte[] beginKey = new CommitDescriptor(branch, timestamp + 1).toBranchTimestampKey();
			KeyCollectingCallback callback = new KeyCollectingCallback(toDelete);
			byte[] endKey = CommitDescriptor.latestOnBranch(branch).toBranchTimestampKey();
			// Every branch's scan appends to the same list, so all matching keys are removed
			// together in one call afterwards.
			store.scanKeys(beginKey, endKey, callback);
		}

		store.remove(toDelete);
	}

	@VisibleForTesting
	List<CommitDescriptor> getAllKeys() throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		// The empty prefix makes the scan visit every key in the index, and each key is decoded
		// back into a commit.
		store.scanKeys("", (key, value) -> {
			result.add(CommitDescriptor.fromBranchTimestampKey(key));
		});
		return result;
	}

	private static byte[] serialize(SetMap<String, MethodLocation> partitionToMethodLocations) {
		// Each partition name and file path is registered with the string pool before serialize()
		// runs. serializeData later writes these strings through writeString.
		StringPoolSerializer serializer = new MethodLocationSerializer(partitionToMethodLocations);
		for (String partition : partitionToMethodLocations.getKeys()) {
			serializer.addString(partition);
			partitionToMethodLocations.getCollectionOrEmpty(partition)
					.forEach(methodLocation -> serializer.addString(methodLocation.getUniformPath()));
		}
		return serializer.serialize();
	}

	private static SetMap<String, MethodLocation> deserialize(byte[] data) {
		SetMap<String, MethodLocation> result = new SetMap<>();
		// A missing blob (null) becomes an empty map, which lets callers treat "nothing stored"
		// like "nothing covered".
		if (data == null) {
			return result;
		}
		new MethodLocationDeserializer(result).deserialize(data);
		return result;
	}

	private static List<SetMap<String, MethodLocation>> deserialize(List<byte[]> data) {
		return CollectionUtils.map(data, NewlyCoveredMethodsIndex::deserialize);
	}

	private static class MethodLocationSerializer extends StringPoolSerializer {
		private final SetMap<String, MethodLocation> partitionToMethodLocations;

		private MethodLocationSerializer(SetMap<String, MethodLocation> partitionToMethodLocations) {
			this.partitionToMethodLocations = partitionToMethodLocations;
		}

		@Override
		protected void serializeData(DataOutputStream dos) throws IOException {
			// Inverting the map writes each location once, together with all its partitions,
			// instead of repeating it under every partition. Layout: location count, then for each
			// location its path, region start, region end, partition count and partition names.
			SetMap<MethodLocation, String> methodLocationToPartitions = partitionToMethodLocations.invert();

			dos.writeInt(methodLocationToPartitions.getKeys().size());
			for (Map.Entry<MethodLocation, Set<String>> entry : methodLocationToPartitions) {
				MethodLocation methodLocation = entry.getKey();
				writeString(methodLocation.getUniformPath(), dos);
				dos.writeInt(methodLocation.getRegion().getStart());
				dos.writeInt(methodLocation.getRegion().getEnd());
				Set<String> partitions = entry.getValue();
				dos.writeInt(partitions.size());
				for (String partition : partitions) {
					writeString(partition, dos);
				}
			}
		}
	}

	private static class MethodLocationDeserializer extends StringPoolDeserializer {
		private final SetMap<String, MethodLocation> result;

		private MethodLocationDeserializer(SetMap<String, MethodLocation> result) {
			this.result = result;
		}

		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			// Reads fields in exactly the writer's order. Java evaluates constructor arguments
			// left to right, so the first int read is the region start and the second is the
			// region end.
			int locationCount = din.readInt();
			for (int i = 0; i < locationCount; i++) {
				MethodLocation methodLocation = new MethodLocation(
					readString(din),
					new OffsetBasedRegion(din.readInt(), din.readInt())
				);
				int partitionCount = din.readInt();
				for (int j = 0; j < partitionCount; j++) {
					// Re-inverts the data by adding the location under each of its partitions,
					// which restores the partition-to-locations shape.
					result.add(readString(din), methodLocation);
				}
			}
		}
	}
}
