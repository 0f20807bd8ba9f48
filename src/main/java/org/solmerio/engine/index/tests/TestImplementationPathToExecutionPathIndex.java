package org.solmerio.engine.index.tests;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the paths of the test executions of each test implementation (by uniform path of the implementation). */
@Index(name = TestImplementationPathToExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestImplementationPathToExecutionPathIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-implementation-to-execution-paths";

	/** Constructor. */
	public TestImplementationPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Adds the execution paths to the executions of each implementation. */
	public void addTestExecutionPaths(Map<String, HashSet<String>> executionPathsByImplementationPath)
			throws StorageException {
		for (Map.Entry<String, HashSet<String>> entry : executionPathsByImplementationPath.entrySet()) {
			HashSet<String> executionPaths = getValue(entry.getKey());
			if (executionPaths == null) {
				executionPaths = new HashSet<>();
			}
			executionPaths.addAll(entry.getValue());
			setValue(entry.getKey(), executionPaths);
		}
	}

	/**
	 * Removes executions from implementations; the pairs are execution path and implementation path. Implementations
	 * without executions are removed.
	 */
	public void deleteTestExecutionPaths(PairList<String, String> executionAndImplementationPaths)
			throws StorageException {
		for (int i = 0; i < executionAndImplementationPaths.size(); i++) {
			String implementationPath = executionAndImplementationPaths.getSecond(i);
			if (implementationPath == null) {
				continue;
			}
			HashSet<String> executionPaths = getValue(implementationPath);
			if (executionPaths == null) {
				continue;
			}
			executionPaths.remove(executionAndImplementationPaths.getFirst(i));
			if (executionPaths.isEmpty()) {
				removeValue(implementationPath);
			} else {
				setValue(implementationPath, executionPaths);
			}
		}
	}

	/**
	 * Returns the execution paths of each of the given implementation paths, in their order ({@code null} for
	 * implementations without entry).
	 */
	public List<HashSet<String>> getExecutionPathsForImplementationPaths(List<String> implementationPaths)
			throws StorageException {
		return getValues(implementationPaths);
	}

	/** Returns the execution paths of all of the given implementation paths together. */
	public Set<String> getExecutionPathsForImplementationPathsFlat(List<String> implementationPaths)
			throws StorageException {
		Set<String> result = new HashSet<>();
		for (HashSet<String> executionPaths : getValues(implementationPaths)) {
			if (executionPaths != null) {
				result.addAll(executionPaths);
			}
		}
		return result;
	}

	/** Removes the given implementation paths with their executions. */
	public void deleteTestImplementationPaths(List<String> implementationPaths) throws StorageException {
		removeValues(implementationPaths);
	}
}
