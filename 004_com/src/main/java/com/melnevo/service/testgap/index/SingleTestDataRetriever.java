/*
 * Builds test gap data for one test. fetchData reads from the tests-to-methods index the method
 * ids the test covers in the given partitions and the latest timestamp of its entries there. It
 * then matches those ids to method infos from the method info index and hands both, with the cross
 * annotator, to DataRetrieverUtils. The flag fixed in the constructor decides whether the reported
 * methods are only the covered infos or the infos the index returns for an empty path prefix.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class SingleTestDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	private final UniformPath pathToTest;
	private final List<String> partitions;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	/**
	 * Read only in fetchData, where it picks the set of methods passed to DataRetrieverUtils as
	 * the reported methods.
	 */
	private final boolean showOnlyExecutedMethods;

	public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			UniformPath pathToTest, List<String> partitions, TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods) {
		this.methodInfoIndex=methodInfoIndex;
		this.crossAnnotator=crossAnnotator;
		this.pathToTest=pathToTest;
		this.partitions=partitions;
		this.testsToMethodsMapIndex=testsToMethodsMapIndex;
		this.showOnlyExecutedMethods=showOnlyExecutedMethods;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// Coverage is read for the test path across every listed partition. If the test has no
		// entry in any partition, the timestamp computed next falls back to NEVER_TESTED.
		Set<MethodId> methodsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest, partitions);
		// This timestamp (the latest run of the test in the partitions) is handed on with the covered methods
		// rather than recomputed per method.
		long testTimestamp = testsToMethodsMapIndex.getTestEntries(CollectionUtils.map(partitions,
				partition -> new PartitionAndTest(partition, pathToTest.toString()))).values().stream()
				.mapToLong(MethodSet::getTimestamp).max().orElse(UnassessedTestGapData.UnassessedMethodData.NEVER_TESTED);

		// The methods of the covered files are matched against the covered method ids. The hash set
		// collapses duplicate infos returned by the lookup.
		Set<AssociatedMethodInfo> methodInfosCoveredByTest = new HashSet<>(CollectionUtils.filter(
				methodInfoIndex.getAssociatedMethodInfosForExactPaths(
						new ArrayList<>(CollectionUtils.mapToSet(methodsCoveredByTest, MethodId::getUniformPath))),
				method -> methodsCoveredByTest.contains(MethodId.of(method.getLocation()))));

		// The covered set is passed twice, as the reported methods and as the covered methods.
		if (showOnlyExecutedMethods) {
			return DataRetrieverUtils
					.createUnassessedTestExecutionData(methodInfosCoveredByTest, methodInfosCoveredByTest, testTimestamp,
							crossAnnotator);
		} else {
			// Copied into a HashSet so that duplicate infos from the prefix lookup collapse, as
			// they do for the covered set.
			Set<AssociatedMethodInfo> allMethodInfos = new HashSet<>(methodInfoIndex.getMethodInfosForPathPrefix(""));
			return DataRetrieverUtils
					.createUnassessedTestExecutionData(allMethodInfos, methodInfosCoveredByTest, testTimestamp,
							crossAnnotator);
		}
	}
}
