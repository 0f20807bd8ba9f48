package com.melnevo.index.testgap.trend;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records which files received new test coverage with which coverage upload.
 * There is one entry per upload commit; the key is the commit as
 * {@link CommitDescriptor#toTimestampBranchKey()} (so entries are ordered by
 * timestamp), the value is a serialized {@code HashMap<String, ArrayList<String>>}
 * mapping each coverage partition to the uniform paths of the files covered by
 * that upload.
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME)
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-coverage-delta";

	/** Constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/** Records the files that the upload of the partition at the given commit covered, beside other partitions'. */
	public void setCoveredPaths(CommitDescriptor commit, String partition, List<String> uniformPaths)
			throws StorageException {
		HashMap<String, ArrayList<String>> pathsByPartition = StorageUtils
				.deserialize(store.get(commit.toTimestampBranchKey()));
		if (pathsByPartition == null) {
			pathsByPartition = new HashMap<>();
		}
		pathsByPartition.put(partition, new ArrayList<>(uniformPaths));
		store.put(commit.toTimestampBranchKey(), StorageUtils.serialize(pathsByPartition));
	}

	/** Removes the entry of the given upload commit, if present. */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		store.remove(commit.toTimestampBranchKey());
	}

	/**
	 * Returns for each of the given partitions statistics over the timestamps of
	 * the uploads after the start timestamp and up to the end timestamp (both in
	 * ms) that covered at least one file below the path prefix. The map has an
	 * entry for every given partition; partitions without matching uploads get
	 * empty statistics.
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long startTimestamp, long endTimestamp,
			Collection<String> partitions, String pathPrefix) throws StorageException {
		Map<String, LongSummaryStatistics> result = new HashMap<>();
		for (String partition : partitions) {
			result.put(partition, new LongSummaryStatistics());
		}
		for (Pair<Long, HashMap<String, ArrayList<String>>> entry : readEntries(startTimestamp, endTimestamp)) {
			for (String partition : partitions) {
				if (coversPrefix(entry.getSecond().get(partition), pathPrefix)) {
					result.get(partition).accept(entry.getFirst());
				}
			}
		}
		return result;
	}

	/**
	 * Returns statistics over the timestamps of the uploads after the start
	 * timestamp and up to the end timestamp (both in ms) that covered at least
	 * one file below the path prefix, in any partition.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long startTimestamp, long endTimestamp, String pathPrefix)
			throws StorageException {
		LongSummaryStatistics result = new LongSummaryStatistics();
		for (Pair<Long, HashMap<String, ArrayList<String>>> entry : readEntries(startTimestamp, endTimestamp)) {
			for (ArrayList<String> paths : entry.getSecond().values()) {
				if (coversPrefix(paths, pathPrefix)) {
					result.accept(entry.getFirst());
					break;
				}
			}
		}
		return result;
	}

	/** Returns whether one of the paths starts with the prefix; {@code null} paths cover nothing. */
	private static boolean coversPrefix(List<String> paths, String pathPrefix) {
		if (paths == null) {
			return false;
		}
		for (String path : paths) {
			if (pathPrefix == null || path.startsWith(pathPrefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the entries with timestamps after the start and up to the end
	 * timestamp, as pairs of timestamp and covered paths by partition.
	 */
	private PairList<Long, HashMap<String, ArrayList<String>>> readEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		PairList<Long, HashMap<String, ArrayList<String>>> result = new PairList<>();
		if (endTimestamp <= startTimestamp || endTimestamp < 0) {
			return result;
		}
		byte[] beginKey = null;
		if (startTimestamp >= 0) {
			beginKey = toKeyPrefix(startTimestamp + 1);
		}
		byte[] endKey = null;
		if (endTimestamp < Long.MAX_VALUE) {
			endKey = toKeyPrefix(endTimestamp + 1);
		}
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		store.scan(beginKey, endKey, rawEntries::add);
		for (int i = 0; i < rawEntries.size(); i++) {
			long timestamp = CommitDescriptor.fromTimestampBranchKey(rawEntries.getFirst(i)).getTimestamp();
			HashMap<String, ArrayList<String>> pathsByPartition = StorageUtils.deserialize(rawEntries.getSecond(i));
			result.add(timestamp, pathsByPartition);
		}
		return result;
	}

	/** Returns the big-endian bytes of the timestamp, the prefix of all keys with this timestamp. */
	private static byte[] toKeyPrefix(long timestamp) {
		return ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
	}
}
