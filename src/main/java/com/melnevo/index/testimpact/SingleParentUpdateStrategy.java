package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates the index that maps tests to the ids of the methods they cover for a commit with a single parent: the
 * entries of the methods in the files changed in the commit (given by the delta of the method info index) are
 * replaced by those of their ids in the commit, deleted methods are dropped, and the entries of the tests covering
 * them are rewritten accordingly.
 */
public class SingleParentUpdateStrategy {

	/** The maximal number of tests whose entries are read and written at once. */
	protected static final int MAX_TEST_CHUNKS = 1000;

	/** The delta of the method info index in the commit; its keys are the uniform paths of the changed files. */
	private final KeyDelta methodInfoIndexDelta;

	/** The index of the (first) parent. */
	private final TestsToMethodsMapIndex parentIndex;

	/** Translates the method ids of the parents to those of the commit. */
	private final MethodIdMapper methodIdMapper;

	/** Constructor. */
	SingleParentUpdateStrategy(KeyDelta methodInfoIndexDelta, TestsToMethodsMapIndex parentIndex,
			MethodIdMapper methodIdMapper) {
		this.methodInfoIndexDelta = methodInfoIndexDelta;
		this.parentIndex = parentIndex;
		this.methodIdMapper = methodIdMapper;
	}

	/**
	 * Rewrites the entries of the methods of the changed files and of the tests covering them in the given index of
	 * the commit, and returns the tests whose entries were rewritten.
	 */
	public Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException {
		Set<String> changedPaths = new HashSet<>(methodInfoIndexDelta.getAllKeysAsStrings());
		List<MethodId> changedMethods = CollectionUtils.filter(parentIndex.getAllMethodIds(),
				method -> changedPaths.contains(method.getUniformPath()));
		Set<PartitionAndTest> coveringTests = new HashSet<>();
		for (PartitionedTestSet tests : parentIndex.getTestsCoveringMethods(changedMethods).values()) {
			tests.forEach(coveringTests::add);
		}
		// The entries under the parent's ids are removed first, as the ids in the commit may be taken by other methods.
		testsToMethodsMapIndex.removeMethodLocations(changedMethods);

		Set<PartitionAndTest> updatedTests = new HashSet<>();
		for (List<PartitionAndTest> chunk : Lists.partition(new ArrayList<>(coveringTests), MAX_TEST_CHUNKS)) {
			Map<PartitionAndTest, MethodSet> testEntries = parentIndex.getTestEntries(chunk);
			Map<MethodId, PartitionedTestSet> methodToTests = new HashMap<>();
			testEntries.forEach((test, methods) -> {
				methods.transform(method -> methodIdMapper.translateToNewMethodId(0, method));
				for (MethodId method : methods) {
					if (changedPaths.contains(method.getUniformPath())) {
						methodToTests.computeIfAbsent(method, key -> new PartitionedTestSet()).add(test);
					}
				}
			});
			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(new TestsToMethodsMapIndexUpdate(methodToTests,
					false, methodIdMapper.getDeletedMethodIds(0), testEntries));
			updatedTests.addAll(testEntries.keySet());
		}
		return updatedTests;
	}
}
