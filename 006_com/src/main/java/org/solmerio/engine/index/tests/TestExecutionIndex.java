package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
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
 * Index storing test executions for a project. Contains the paths from the test
 * log mapped to the test result of the last execution. One test should be
 * unique per partition, though this is not enforced by this index and should be
 * validated by the code using it.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition>
		implements IProjectIndex {

	/** Logical name of this index. */
	public static final String INDEX_NAME = "test-executions";

	/** {@inheritDoc} */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the commit of the test stored for the given partition and path, or null if there is
	 * no such test.
	 */
	public CommitDescriptor getLastTestedCommitForPath(String partition, UniformPath uniformPath)
			throws StorageException {
		// A missing entry yields null instead of an exception, so callers must null-check the
		// commit.
		return Optional.ofNullable(getValue(partition, uniformPath.toString()))
				.map(TestExecutionWithPartition::getCommit)
				.orElse(null);
	}

	/** The test for the given uniform path and partition in the current branch */
	public TestExecutionWithPartition getTest(String partition, UniformPath uniformPath)
			throws StorageException {
		return getValue(partition, uniformPath);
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

	/** Returns the tests for the given uniform paths in the given partition */
	public List<TestExecutionWithPartition> getTestsForUniformPaths(String partition,
			List<UniformPath> testUniformPaths) throws StorageException {
		return getValuesForUniformPaths(partition, testUniformPaths);
	}

	/** Returns all tests stored in the given partition by their uniform path */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(String parition)
			throws StorageException {
		return super.getValuesByUniformPath(parition);
	}

	/** Add the tests to the index */
	protected void setTests(PairList<String, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {

		// Every partition named in the values is registered before writing. Otherwise
		// getPartitionsForTest and removeTestsFromAllPartitions would not see the new entries. The
		// set removes duplicate partitions.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream()
				.map(TestExecutionWithPartition::getPartition).collect(Collectors.toSet());
		addPartitions(partitions);

		// keys are combinations of the partition and the path to ensure no collisions
		PairList<String, byte[]> keysValues = new PairList<>();
		// The two lists are read in step by index. The partition comes from each value, not from a
		// parameter, so one call can write into several partitions.
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			String key = makeKey(uniformPathsAndValues.getSecond(i).getPartition(),
					uniformPathsAndValues.getFirst(i));
			// The cast fails with a ClassCastException at runtime if a value is not Serializable.
			byte[] value = StorageUtils.serialize((Serializable) uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		// All entries go to the store in a single batched put. An empty input writes nothing.
		store.putWithStrings(keysValues);
	}

	/** Adds the tests to the given partitions */
	public void setTestsForUniformPaths(
			PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTests(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/** Adds the test executions to the partition */
	public void setTestExecutionsForPartition(String partition,
			PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndTests)
			throws StorageException {
		setValuesForUniformPaths(partition, uniformPathsAndTests);
	}

	/** Removes the tests from the given partition */
	public void removeTests(String partition, List<String> uniformPaths)
			throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Removes the tests from all partitions */
	public void removeTestsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		// Only registered partitions are visited, so entries in unregistered partitions stay in
		// the store.
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/** Returns the tests for the given partition and path keys */
	public List<TestExecutionWithPartition> getTestsPartitionAndPaths(
			List<PartitionAndPath> testKeys) throws StorageException {
		List<TestExecutionWithPartition> result = new ArrayList<>();
		// Unlike getPartitionsForTest, no null filtering happens here. Every returned value is
		// deserialized as is.
		List<byte[]> values = store.getWithStrings(getRawKeys(testKeys));
		for (byte[] value : values) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}
}
