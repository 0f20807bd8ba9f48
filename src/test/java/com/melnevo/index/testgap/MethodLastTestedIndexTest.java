package com.melnevo.index.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the index of the time each method was last tested per partition. */
class MethodLastTestedIndexTest {

	/** A region of a method. */
	private static final OffsetBasedRegion REGION = new OffsetBasedRegion(10, 20);

	/** The latest timestamp of each partition. */
	private static final Map<String, Long> LATEST = Map.of("unit", 500L, "system", 600L);

	/** Returns the timestamps of the results. */
	private static List<Long> timestamps(List<AssociatedMethodTimestamp> results) {
		return CollectionUtils.sort(CollectionUtils.map(results, AssociatedMethodTimestamp::getTimestamp));
	}

	/**
	 * Timestamps of the current run read as the latest of their partition; methods are found by exact path, path
	 * prefix and location; removed paths are gone in all partitions; a missing latest timestamp is an error.
	 */
	@Test
	void storesAndResolvesLastTestedTimestamps() throws StorageException {
		MethodLastTestedIndex index = new MethodLastTestedIndex(new InMemoryStore());
		PairList<AccessKey, Long> timestamps = new PairList<>();
		timestamps.add(new AccessKey("unit", "src/a/A.java", REGION), 100L);
		timestamps.add(new AccessKey("system", "src/a/A.java", REGION), 300L);
		timestamps.add(new AccessKey("unit", "src/b/B.java", REGION), 200L);
		index.setLastTestedTimestamps(timestamps, 300L);

		assertEquals(Set.of("system", "unit"), Set.copyOf(index.getPartitions()));
		assertEquals(List.of(100L, 600L), timestamps(index.getTestInfosForPartitionsAndExactPath(
				List.of("unit", "system"), "src/a/A.java", LATEST)));
		assertEquals(List.of(100L, 200L), timestamps(index.getTestInfosForPartitionsAndPathPrefix(List.of("unit"), "src/",
				LATEST)));
		assertEquals(List.of(100L, 600L), timestamps(index.getTimestampsForMethodKeys(
				List.of(new MethodLocation("src/a/A.java", REGION)), LATEST)));
		assertThrows(StorageException.class, () -> index.getTestInfosForPartitionsAndExactPath(List.of("system"),
				"src/a/A.java", Map.of()));

		index.removeByUniformPath(List.of("src/a/A.java"));
		assertEquals(List.of(200L), timestamps(index.getTestInfosForPartitionsAndPathPrefix(List.of("unit", "system"),
				"", LATEST)));
	}
}
