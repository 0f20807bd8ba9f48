package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the details of tests (e.g. their source location and content hash) by coverage partition and uniform path
 * of the test.
 */
@Index(name = TestDetailsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TestDetailsIndex extends SerializationBasedValueIndexBase<TestDetails> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-details";

	/** Separates partition and test path in the keys. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Constructor. */
	public TestDetailsIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the given test in the given partition. */
	private static String makeKey(String partition, String testUniformPath) {
		return partition + KEY_SEPARATOR + testUniformPath;
	}

	/** Returns the details of all tests in the given partition. */
	public List<TestDetails> getAllTestDetails(String partition) throws StorageException {
		return new ArrayList<>(getEntriesStartingWith(partition + KEY_SEPARATOR).extractSecondList());
	}

	/**
	 * Returns, for each of the given tests, its details from the first of the given partitions (in lexical order) that
	 * has details for it, or {@code null} if none has. The result has the same order as the given tests.
	 */
	public List<TestDetails> getTestDetails(Collection<String> partitions, List<UniformPath> testUniformPaths)
			throws StorageException {
		List<TestDetails> result = new ArrayList<>(testUniformPaths.size());
		for (int i = 0; i < testUniformPaths.size(); i++) {
			result.add(null);
		}
		for (String partition : new TreeSet<>(partitions)) {
			List<String> keys = new ArrayList<>(testUniformPaths.size());
			for (UniformPath testUniformPath : testUniformPaths) {
				keys.add(makeKey(partition, testUniformPath.toString()));
			}
			List<TestDetails> details = getValues(keys);
			for (int i = 0; i < details.size(); i++) {
				if (result.get(i) == null) {
					result.set(i, details.get(i));
				}
			}
		}
		return result;
	}

	/** Returns the details of those of the given tests that have details. */
	public List<TestDetails> getTestDetails(List<PartitionAndPath> tests) throws StorageException {
		List<String> keys = new ArrayList<>(tests.size());
		for (PartitionAndPath test : tests) {
			keys.add(makeKey(test.getPartition(), test.getUniformPath()));
		}
		List<TestDetails> result = new ArrayList<>(getValues(keys));
		result.removeIf(Objects::isNull);
		return result;
	}

	/**
	 * Stores the details of the tests of the given executions (null entries are skipped): their path, source path
	 * (the first location given with the execution) and content. A test whose details were not stored before, or
	 * differ, counts as changed at the given timestamp; otherwise it keeps the timestamp of its last change.
	 */
	public void storeDetailsOfExecutions(List<TestExecutionWithPartition> executions, long timestamp)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		List<TestDetails> details = new ArrayList<>();
		for (TestExecutionWithPartition execution : executions) {
			if (execution != null) {
				TestExecution test = execution.getTestExecution();
				keys.add(makeKey(execution.getPartition(), test.toUniformPath().toString()));
				List<String> locations = test.getTestLocations();
				details.add(new TestDetails(test.getUniformPath(), locations == null || locations.isEmpty() ? null
						: locations.get(0), test.getContent(), timestamp));
			}
		}
		List<TestDetails> former = getValues(keys);
		PairList<String, TestDetails> changed = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			TestDetails test = details.get(i);
			if (former.get(i) == null || !Objects.equals(former.get(i).sourcePath, test.sourcePath)
					|| !Objects.equals(former.get(i).content, test.content)) {
				changed.add(keys.get(i), test);
			}
		}
		setValues(changed);
	}
}
