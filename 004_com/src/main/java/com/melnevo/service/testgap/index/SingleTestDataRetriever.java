package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class SingleTestDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	private final UniformPath pathToTest;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final boolean showOnlyExecutedMethods;

	public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			UniformPath pathToTest, TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods) {
		this.methodInfoIndex=methodInfoIndex;
		this.crossAnnotator=crossAnnotator;
		this.pathToTest=pathToTest;
		this.testsToMethodsMapIndex=testsToMethodsMapIndex;
		this.showOnlyExecutedMethods=showOnlyExecutedMethods;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		Set<String> methodsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest);
		// This timestamp is handed on with the covered methods rather than recomputed per method.
		long testTimestamp = testsToMethodsMapIndex.getLastTimestampOf(pathToTest);

		// Each covered key is split into path and region so the lookup matches exact method
		// locations.
		PairList<String, OffsetBasedRegion> methodKeys = methodsCoveredByTest.stream()
				.map(MethodInfoIndex::getUniformPathAndRegion).collect(PairList.toPairList());
		// The hash set collapses duplicate infos returned by the lookup.
		Set<AssociatedMethodInfo> methodInfosCoveredByTest = new HashSet<>(
				methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodKeys));

		// When only executed methods are shown, the covered set is both the set to assess and the
		// executed set.
		if (showOnlyExecutedMethods) {
			return DataRetrieverUtils
					.createUnassessedTestExecutionData(methodInfosCoveredByTest, methodInfosCoveredByTest, testTimestamp,
							crossAnnotator);
		} else {
			// Otherwise the assessed set comes from the path prefix query, and the covered set is
			// still passed separately.
			Set<AssociatedMethodInfo> allMethodInfos = new HashSet<>(methodInfoIndex.getMethodInfosForPathPrefix(""));
			return DataRetrieverUtils
					.createUnassessedTestExecutionData(allMethodInfos, methodInfosCoveredByTest, testTimestamp,
							crossAnnotator);
		}
	}
}
