package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Carries the mapping of tests to the methods they cover over a commit that changes the methods of files: as a
 * method's id is its start offset, the ids of the methods of the changed files are translated from each parent to the
 * commit (the n-th method of a name to the n-th, as the method info index matches them), and those of methods
 * without successor are dropped. At a merge, the tests of the further parents are merged in as well. Uploads store
 * their tests' coverage through {@link #storeCoverage(TestsToMethodsMapIndex, long, SetMap, List)}.
 */
@ASolmeRioProcessor(description = "Carries the methods covered by tests over changes of the methods.")
public class TestsToMethodsMapUpdater extends SolmeRioProcessorBase {

	/** The change of the method info index: the files whose methods were stored anew or removed. */
	@ASolmeRioFieldParameter(parameter = MethodInfoIndex.INDEX_NAME, attribute = "delta", optional = true)
	public KeyDelta methodInfoDelta = KeyDelta.EMPTY;

	/** The methods of the files at the commit. */
	@ASolmeRioFieldParameter(parameter = MethodInfoIndex.INDEX_NAME, attribute = "r-index")
	public MethodInfoIndex methodInfoIndex;

	/** The methods of the files at each parent commit. */
	@ASolmeRioFieldParameter(parameter = MethodInfoIndex.INDEX_NAME, attribute = "r-all-parent-indexes")
	public List<MethodInfoIndex> parentMethodInfoIndexes;

	/** The mapping at each parent commit. */
	@ASolmeRioFieldParameter(parameter = TestsToMethodsMapIndex.INDEX_NAME, attribute = "r-all-parent-indexes")
	public List<TestsToMethodsMapIndex> parentIndexes;

	/** The mapping at the commit. */
	@ASolmeRioFieldParameter(parameter = TestsToMethodsMapIndex.INDEX_NAME, attribute = "rw-index")
	public TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		if (methodInfoDelta.isEmpty() || parentIndexes.isEmpty()) {
			return null;
		}
		List<String> paths = methodInfoDelta.getAllKeysAsStrings();
		List<MethodInfoContainer> current = methodInfoIndex.getValues(paths);
		List<Map<MethodId, MethodId>> translations = new ArrayList<>();
		List<Set<MethodId>> deletions = new ArrayList<>();
		Set<PartitionAndTest> furtherParentsTests = new HashSet<>();
		for (int parent = 0; parent < parentMethodInfoIndexes.size(); parent++) {
			Map<MethodId, MethodId> translation = new HashMap<>();
			Set<MethodId> deleted = new HashSet<>();
			List<MethodInfoContainer> former = parentMethodInfoIndexes.get(parent).getValues(paths);
			for (int i = 0; i < paths.size(); i++) {
				translate(paths.get(i), former.get(i), current.get(i), translation, deleted);
			}
			translations.add(translation);
			deletions.add(deleted);
			if (parent > 0) {
				TestsToMethodsMapIndex index = parentIndexes.get(parent);
				furtherParentsTests.addAll(index.getAllTests(new HashSet<>(index.getPartitions())));
			}
		}
		new MultipleParentUpdateStrategy(methodInfoDelta, parentIndexes,
				new MethodIdMapper(translations, deletions, Set.of()), furtherParentsTests)
				.calculateUpdateAndStore(testsToMethodsMapIndex);
		return null;
	}

	/**
	 * Stores the methods covered by the given tests (replacing their former coverage) at the given time and removes the
	 * given tests from the mapping.
	 */
	public static void storeCoverage(TestsToMethodsMapIndex index, long timestamp,
			SetMap<PartitionAndTest, MethodId> coverage, List<PartitionAndTest> removedTests) throws StorageException {
		if (!coverage.isEmpty()) {
			MethodToTestsMappingUpdater updater = new MethodToTestsMappingUpdater();
			index.appendCoverageInfos(timestamp, coverage, updater);
			index.applyOperationsToMethodsToTestsMappings(updater);
		}
		if (!removedTests.isEmpty()) {
			index.deleteTests(removedTests);
		}
	}

	/**
	 * Records the translation of the ids of the former methods of the file to those of its current methods (the n-th
	 * method of a name to the n-th, by start offset) and the ids of the former methods without successor.
	 */
	private static void translate(String path, MethodInfoContainer former, MethodInfoContainer current,
			Map<MethodId, MethodId> translation, Set<MethodId> deleted) {
		if (former == null) {
			return;
		}
		Map<String, List<OffsetBasedRegion>> currentRegionsByName = new HashMap<>();
		if (current != null) {
			currentRegionsByName = current.getRegionsByName();
		}
		for (Map.Entry<String, List<OffsetBasedRegion>> formerRegions : former.getRegionsByName().entrySet()) {
			List<OffsetBasedRegion> regions = currentRegionsByName.getOrDefault(formerRegions.getKey(), List.of());
			for (int n = 0; n < formerRegions.getValue().size(); n++) {
				MethodId formerId = MethodIdPool.getOrCreate(path, formerRegions.getValue().get(n).getStart());
				if (n < regions.size()) {
					translation.put(formerId, MethodIdPool.getOrCreate(path, regions.get(n).getStart()));
				} else {
					deleted.add(formerId);
				}
			}
		}
	}
}
