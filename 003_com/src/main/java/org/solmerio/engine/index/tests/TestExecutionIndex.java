package org.solmerio.engine.index.tests;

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
 * Index containing all test executions. Always respects partitions.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition> implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor. */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/** Returns the test execution timestamp for the test executions at the given path. */
	public long getLastTestedTimestampForPath(String partition, UniformPath uniformPath) throws StorageException {
		// A missing entry yields 0, so an untested path cannot be told apart from a stored
		// timestamp of 0.
		return Optional.ofNullable(getValue(partition, uniformPath.toString()))
				.map(TestExecutionWithPartition::getTimestamp).orElse(0L);
	}

	/** Returns the test in the given partition. */
	public TestExecutionWithPartition getTest(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/** Returns the sorted partitions that contain the given test. */
	public List<String> getPartitionsForTest(UniformPath uniformPath) throws StorageException {
		// Probes the same path in every known partition. Partitions without the test return null
		// and are dropped, so the result may be empty.
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(getPartitions(),
				partition -> new PartitionAndPath(partition, uniformPath));
		return getValues(partitionAndPaths).stream().filter(Objects::nonNull)
				.map(TestExecutionWithPartition::getPartition).sorted().collect(Collectors.toList());
	}

	/** Returns tests for the given uniform paths in the given partition */
	public List<TestExecutionWithPartition> getTestsForUniformPaths(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(partition, testUniformPaths);
	}

	/** Sets the tests for the given uniform paths. */
	protected void setTests(PairList<String, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		// Partitions are registered before the values are written, so that getPartitions(), and
		// with it getPartitionsForTest and removeTestsFromAllPartitions, sees the new entries.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream()
				.map(TestExecutionWithPartition::getPartition).collect(Collectors.toSet());
		addPartitions(partitions);
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// The partition in the key comes from the value itself. The first element of each pair
			// is only the path.
			String key = makeKey(uniformPathsAndValues.getSecond(i).getPartition(), uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		// All entries are written in one batched put.
		store.putWithStrings(keysValues);
	}

	/** Sets the tests for the given uniform paths. */
	public void setTestsForUniformPaths(PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTests(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/** Remove tests from the uniform paths */
	public void removeTests(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Removes the tests at the given paths from all partitions */
	public void removeTestsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		// Only partitions known to getPartitions() are cleared.
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/**
	 * Retrieves tests for the given partitions, filtered by their test result.
	 */
	public List<TestExecutionWithPartition> getTestsWithResult(Set<String> partitions,
			EnumSet<ETestExecutionResult> filteredTestResults) throws StorageException {
		List<TestExecutionWithPartition> result = new ArrayList<>();

		for (String partition : partitions) {
			// An empty path in makeKey gives the common prefix of all keys in the partition. Every
			// entry is loaded and deserialized before filtering. An empty partition set gives an
			// empty list.
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(partition, ""));
			for (byte[] value : entries.getSecondList()) {
				TestExecutionWithPartition test = StorageUtils.deserialize(value);
				// An empty filter set matches nothing.
				if (filteredTestResults.contains(test.getTestExecution().getResult())) {
					result.add(test);
				}
			}
		}

		return result;
	}
}
