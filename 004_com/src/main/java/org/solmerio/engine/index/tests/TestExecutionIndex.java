package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index that saves the latest information on test executions. Previous executions are ignored.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition> implements IProjectIndex {

	/** Constant defining the name of this index in the {@link AIndex} annotation. */
	public static final String INDEX_NAME = "test-executions";

	/**
	 * Creates a new instance of the index for the given storage system.
	 */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/** Returns the last timestamp the test was executed. */
	public long getLastTestedTimestampForPath(String partition, UniformPath uniformPath) throws StorageException {
		// A missing entry maps to 0, so callers cannot tell a test that was never executed from
		// one stored with timestamp 0.
		return Optional.ofNullable(getValue(partition, uniformPath.toString())).map(TestExecutionWithPartition::getTimestamp)
				.orElse(0L);
	}

	/** Returns the {@link TestExecution} for a specific test or null if it can not be found. */
	public TestExecutionWithPartition getTest(String partition, String uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/** Returns the {@link TestExecution} for a specific test or null if it can not be found. */
	public TestExecutionWithPartition getTest(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/**
	 * Returns the partition where a test with a given uniform path exists. If no test with the path exists, this
	 * returns null.
	 */
	public String getPartitionForTest(String uniformPath) throws StorageException {
		// Builds one lookup key per registered partition, all for the same path. The order of
		// getPartitions() decides which partition is reported when the path exists in several.
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(getPartitions(), p -> new PartitionAndPath(p, uniformPath));
		// Absent keys come back as null and are dropped. The first hit wins, and null is returned
		// when no partition holds the path.
		return getValues(partitionAndPaths).stream().filter(Objects::nonNull).map(TestExecutionWithPartition::getPartition).findFirst()
				.orElse(null);
	}

	/** Returns the sorted partitions that contain the test with the given uniform path */
	public List<String> getPartitionsForTest(UniformPath uniformPath) throws StorageException {
		// One key per partition this index has registered, so a partition never passed through
		// addPartitions is never searched.
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(getPartitions(),
				partition -> new PartitionAndPath(partition, uniformPath));
		// Partitions without the test give null values, which are dropped. The partition names
		// come from the stored values, and sorting makes the result order stable.
		return getValues(partitionAndPaths).stream().filter(Objects::nonNull)
				.map(TestExecutionWithPartition::getPartition).sorted().collect(Collectors.toList());
	}

	/** Returns the tests for the given partition and path keys */
	public List<TestExecutionWithPartition> getTestsPartitionAndPaths(
			List<PartitionAndPath> testKeys) throws StorageException {
		// Unlike getPartitionsForTest, no null filtering happens here. Every returned value is
		// deserialized as is.
		return getValues(testKeys);
	}

	/**
	 * Returns the test executions for the given partition and path keys, in the order of the keys. The entry for a
	 * key without a stored test execution is null.
	 */
	public List<TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(List<PartitionAndPath> testKeys)
			throws StorageException {
		return getValues(testKeys);
	}

	/** Returns the test executions for the given uniform paths in the result ordering. */
	public List<TestExecutionWithPartition> getTestsForUniformPaths(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(partition, testUniformPaths);
	}

	/**
	 * Persists a number of tests with their partition, replacing existing entries for these uniform paths. The
	 * partitions of all given tests are registered.
	 */
	protected void setTests(PairList<String, TestExecutionWithPartition> uniformPathsAndValues) throws StorageException {
		// Partitions are taken from the values, not from the keys. The set collapses duplicates,
		// so each partition is registered once.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream().map(TestExecutionWithPartition::getPartition)
				.collect(Collectors.toSet());
		// Partitions are registered before any entry is written, so they stay registered even if
		// the later put throws.
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// The entry is stored under the partition carried by the value, combined with the path
			// from the pair.
			String key = makeKey(uniformPathsAndValues.getSecond(i).getPartition(), uniformPathsAndValues.getFirst(i));
			// Throws ClassCastException if the value is not Serializable.
			byte[] value = StorageUtils.serialize((Serializable) uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}

		// All entries are written in a single batched put rather than one call per test.
		store.putWithStrings(keysValues);
	}

	/**
	 * Persists the given test executions under their uniform paths (given as strings) in the partition of each
	 * execution, replacing existing entries. The partitions of all given executions are registered.
	 */
	public void setTestExecutions(PairList<String, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTests(uniformPathsAndValues);
	}

	/**
	 * Persists a number of tests with their partition, replacing existing entries for these uniform paths. The
	 * partitions of all given tests are registered.
	 */
	public void setTestsForUniformPaths(PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTests(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/** Remove all test entries for the given paths in the given partition. */
	public void removeTests(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Remove all test entries for the given paths, in any partition of this index. */
	public void removeTestsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		// Only partitions registered in this index are visited.
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/**
	 * Returns all tests in the partitions with the given result.
	 */
	@SuppressWarnings("unchecked")
	public List<TestExecutionWithPartition> getTestsWithResult(Set<String> partitions, EnumSet<ETestExecutionResult> filteredTestResults)
			throws StorageException {
		List<TestExecutionWithPartition> result = new ArrayList<>();
		for (String partition : partitions) {
			// Using the partition key with an empty path as prefix matches every entry of that
			// partition.
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(partition, ""));
			for (byte[] value : entries.getSecondList()) {
				TestExecutionWithPartition test = (TestExecutionWithPartition) StorageUtils.deserialize(value);
				// An empty filter set yields an empty result. Entries are grouped per partition in
				// the iteration order of the given set.
				if (filteredTestResults.contains(test.getTestExecution().getResult())) {
					result.add(test);
				}
			}
		}
		return result;
	}
}
