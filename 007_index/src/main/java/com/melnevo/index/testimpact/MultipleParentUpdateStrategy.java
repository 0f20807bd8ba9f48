package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Used to update an index that stores the mappings test id -> set of method
 * ids. These can take up a lot of space, which is why it is often worthwhile to
 * store only deltas to the parents' indexes. If a commit has multiple parents,
 * code changes or new test executions can only be derived by looking at all
 * parents, hence the delta has to be determined by merging the parents' indexes
 * with the changes in the corresponding revisions. This class does this merge
 * step chunk-wise and only once, instead of creating multiple copies.
 */
public class MultipleParentUpdateStrategy extends SingleParentUpdateStrategy {

	/** Index for each parent in the same order as they are in the DAG. */
	private final List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices;

	/**
	 * The same mapper is given to the superclass. It is kept here as well for the per-parent id
	 * translation.
	 */
	private final MethodIdMapper methodIdUpdateMaps;

	/**
	 * The ids of all tests that need to be updated, either because they were
	 * changed or deleted. We chunk the DB requests, so this is just a flat
	 * list.
	 */
	private final List<PartitionAndTest> testDelta;

	/**
	 * Updated MethodIds for all tests that have been changed or deleted.
	 */
	private final Map<MethodId, PartitionedTestSet> mappingUpdater = new HashMap<>();

	MultipleParentUpdateStrategy(KeyDelta methodInfoIndexDelta,
			List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices, MethodIdMapper methodIdUpdateMaps,
			Set<PartitionAndTest> testDelta) {
		// The superclass handles the first parent, so the list must contain at least one index.
		super(methodInfoIndexDelta, parentTestsToMethodsMapIndices.get(0), methodIdUpdateMaps);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		// Copied into a list because Lists.partition needs one. The iteration order of the set is
		// not preserved.
		this.testDelta = new ArrayList<>(testDelta);
	}

	@Override
	public Set<PartitionAndTest> calculateUpdateAndStore(
			TestsToMethodsMapIndex testsToMethodsMapIndex) throws StorageException {
		// The single-parent update runs first. Tests in the delta are then rewritten from the
		// merge of all parents.
		Set<PartitionAndTest> updatedTests = super.calculateUpdateAndStore(testsToMethodsMapIndex);

		// For example, 2500 tests with a chunk size of 1000 give chunks of 1000, 1000 and 500.
		List<List<PartitionAndTest>> testDeltaChunks = Lists.partition(testDelta, MAX_TEST_CHUNKS);
		for (List<PartitionAndTest> testDeltaChunk : testDeltaChunks) {
			Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMappingForChunk(
					testDeltaChunk);

			// mappingUpdater is shared across all chunks and never cleared. Each update therefore
			// sees the entries gathered from earlier chunks too.
			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(mappingUpdater,
					false, methodIdUpdateMaps.getDeletedMethodIds(0),
					updatedTestsToMethodsMapping);
			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			// The result is the union of the tests from the single-parent step and from every
			// chunk.
			updatedTests.addAll(update.testToMethodLocations.keySet());
		}

		return updatedTests;
	}

	/**
	 * Merges the results from all parent indexes for the given tests and
	 * returns them as MethodSets. Note that the method ids are translated to
	 * the child revision, so not all returned MethodSets are 'valid' when
	 * looking at a parent index separately.
	 */
	private Map<PartitionAndTest, MethodSet> mergeTestToMethodsMappingForChunk(
			List<PartitionAndTest> testDeltaChunk) throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();

		// parentIndex must match the parent's position in the DAG, since translateToNewMethodId
		// uses it to pick the id mapping.
		for (int parentIndex = 0; parentIndex < parentTestsToMethodsMapIndices.size(); parentIndex++) {
			Map<PartitionAndTest, MethodSet> methodsCoveredByTests = parentTestsToMethodsMapIndices.get(parentIndex)
					.getTestEntries(testDeltaChunk);
			// Translation happens before merging, so sets from different parents are compared in
			// child-revision ids. transform changes the returned sets in place.
			applyMethodLocationKeyChanges(parentIndex, methodsCoveredByTests.values());
			// The first parent seeds the mapping directly without touching mappingUpdater. Later
			// parents go through updateMethodSet.
			if (parentIndex == 0) {
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				methodsCoveredByTests.forEach((test, methods) -> updateMethodSet(
						updatedTestsToMethodsMapping, test, methods));
			}
		}

		return updatedTestsToMethodsMapping;
	}

	/**
	 * Maps the parent method ids to the child method ids via the
	 * {@link MethodIdMapper}.
	 */
	private void applyMethodLocationKeyChanges(int parentIndex,
			Collection<MethodSet> coveredMethodSets) throws StorageException {
		for (MethodSet parentMethodSet : coveredMethodSets) {
			parentMethodSet.transform(
					parentMethodId -> methodIdUpdateMaps.translateToNewMethodId(parentIndex, parentMethodId));
		}
	}

	/**
	 * Special handling of a test to methods entry returned from the
	 * {@link TestsToMethodsMapIndex}. Possible scenarios are:
	 * <ul>
	 * <li>The test has not been encountered before in another parent index.
	 * This means that the method set is added to the mapping and the
	 * {@link #mappingUpdater} is updated with information about the executed
	 * methods.</li>
	 * <li>The test has been encountered before in another parent index but
	 * additional methods have been found. Then the method set is merged with
	 * the one in the mapping. If additionally some of the methods were not
	 * added to the mapping from an index yet, then they are added to the
	 * {@link #mappingUpdater}, too.</li>
	 * <li>The test has been encountered before in another parent index and only
	 * methods were found that are already present in the method set from the
	 * mapping. Then the method set is ignored because it does not contain any
	 * new information.</li>
	 * </ul>
	 */
	private void updateMethodSet(Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping,
			PartitionAndTest test, MethodSet methodSet) {

		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			// Test has not been seen before, just update method location list
			// and mapping
			updatedTestsToMethodsMapping.put(test, methodSet);
			for (MethodId method : methodSet) {
				PartitionedTestSet partitionAndTests = mappingUpdater.computeIfAbsent(method,
						key -> new PartitionedTestSet());
				partitionAndTests.add(test);
			}
			return;
		}

		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);
		// Example: the stored set {m1, m2} and a parent set {m2, m3} give {m3} as newly executed.
		// The merged set is then {m1, m2, m3}.
		MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(methodSet, updatedMethodSet);
		for (MethodId method : newlyExecutedMethods) {
			PartitionedTestSet partitionAndTests = mappingUpdater.computeIfAbsent(method,
					key -> new PartitionedTestSet());
			partitionAndTests.add(test);
		}

		// When nothing is new, the stored set already equals the merge, so the map is left
		// unchanged.
		if (!newlyExecutedMethods.isEmpty()) {
			// method set has been changed, so it has to be updated in the map
			// while newly executed methods where added to the mapping before
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}

		// in case no new methods were executed, do nothing as the merged method
		// set will be the existing updated method set
	}

}
