package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;

/**
 * A set of tests, each identified by its coverage partition and uniform path, grouped by partition.
 */
public class PartitionedTestSet implements Iterable<PartitionAndTest> {

	/** The uniform paths of the tests by partition. */
	private final Map<String, Set<String>> testsByPartition = new LinkedHashMap<>();

	/** Adds a test. */
	public void add(PartitionAndPath test) {
		testsByPartition.computeIfAbsent(test.getPartition(), partition -> new LinkedHashSet<>())
				.add(test.getUniformPath());
	}

	/**
	 * Removes a test. The partition stays listed in {@link #getPartitions()} even if it has no tests left, so that
	 * its emptied test list can be written.
	 */
	public void remove(PartitionAndPath test) {
		Set<String> tests = testsByPartition.get(test.getPartition());
		if (tests != null) {
			tests.remove(test.getUniformPath());
		}
	}

	/** Adds the tests with the given uniform paths in the given partition. */
	public void addAll(String partition, Collection<String> testUniformPaths) {
		testsByPartition.computeIfAbsent(partition, key -> new LinkedHashSet<>()).addAll(testUniformPaths);
	}

	/** Returns the partitions that contain tests of this set. */
	public Set<String> getPartitions() {
		return Collections.unmodifiableSet(testsByPartition.keySet());
	}

	/** Returns the uniform paths of the tests in the given partition. */
	public Set<String> getTestsFromPartition(String partition) {
		return Collections.unmodifiableSet(testsByPartition.getOrDefault(partition, Collections.emptySet()));
	}

	/** Returns the number of tests. */
	public int size() {
		int size = 0;
		for (Set<String> tests : testsByPartition.values()) {
			size += tests.size();
		}
		return size;
	}

	/** Returns whether the set contains no tests. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<PartitionAndTest> iterator() {
		List<PartitionAndTest> tests = new ArrayList<>(size());
		testsByPartition.forEach((partition, testUniformPaths) -> {
			for (String testUniformPath : testUniformPaths) {
				tests.add(new PartitionAndTest(partition, testUniformPath));
			}
		});
		return tests.iterator();
	}
}
