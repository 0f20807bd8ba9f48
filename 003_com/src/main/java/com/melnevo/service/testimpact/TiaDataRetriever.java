/*
 * Collects the tests of a test impact analysis request from four project indexes, which the
 * constructor opens once at the history of the request's end commit. getTestPrioritizationData is
 * the entry point. It takes changed methods that are not yet tested from the test gap data and
 * gathers the tests that cover them, together with previously failed, skipped and added or
 * modified tests. It then drops tests that no longer exist and, on request, adds the remaining
 * known tests as non-impacted. The other methods are helpers for that flow, plus lookups of
 * covered methods, test executions and analysis progress.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Retrieves test related data for the test impact analysis from the storage system. */
public class TiaDataRetriever {

	/**
	 * Partition name used for tests from the request that are not in the database yet or whose content differs from
	 * the database.
	 */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaRequestOptions requestOptions;
	private TestDetailsIndex testDetailsIndex;
	private TestExecutionIndex testExecutionIndex;
	private TestsToMethodsMapIndex testsToMethodsMapIndex;
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	TiaDataRetriever(TiaRequestOptions requestOptions, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(requestOptions.endCommit);
		this.requestOptions = requestOptions;

		testDetailsIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestDetailsIndex.class,
				historyAccessOption);
		testExecutionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestExecutionIndex.class,
				historyAccessOption);
		testsToMethodsMapIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestsToMethodsMapIndex.class,
				historyAccessOption);
		// The analysis state index is opened without a history option because
		// isRequestedCommitProcessed needs the current progress, not the state as of the end
		// commit.
		branchAnalysisStateIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(BranchAnalysisStateIndex.class,
				null);
	}

	/**
	 * A method counts only if it changed strictly after the baseline and its last test is strictly
	 * older than that change. For example, with baseline 100, a method changed at 150 and tested
	 * at 120 is kept; one tested at 160 or changed at 100 is dropped.
	 */
	private List<MethodLocation> getUntestedAddedOrModifiedMethods() throws StorageException, ServiceException {
		UnassessedTestGapData unassessedTestGapData = requestOptions.tgaRequest.fetchUnassessedData();

		return unassessedTestGapData.getMethods().stream()
				.filter(method -> requestOptions.baselineTimestamp < method.getLastChangeTimestamp())
				.filter(method -> method.getLastTestTimestamp() < method.getLastChangeTimestamp())
				.map(UnassessedTestGapData.UnassessedMethodData::getLocation).collect(Collectors.toList());
	}

	/**
	 * Retrieves and creates {@link PrioritizableTest} instances for all tests that have been added or modified since
	 * the baseline timestamp.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests() throws StorageException {
		// Stored tests are gathered first, and tests listed in the request are added on top only
		// when the request carries such a list.
		Set<PrioritizableTest> result = getAddedOrModifiedTestsFromDatabase();
		if (requestOptions.containsAvailableTests()) {
			result.addAll(getAddedAndModifiedTestsFromList(requestOptions.testsAvailableForExecution,
					requestOptions.partitions));
		}
		return result;
	}

	/**
	 * Each partition's test details are looked up together with their executions. A test qualifies
	 * if it changed after the baseline and either has no execution or changed after it ran. For
	 * example, with baseline 100, a test changed at 150 and run at 140 is added; one run at 160 is
	 * not.
	 */
	private Set<PrioritizableTest> getAddedOrModifiedTestsFromDatabase() throws StorageException {
		Set<PrioritizableTest> result = new HashSet<>();
		for (String partition : requestOptions.partitions) {
			List<TestDetails> relevantTestDetails = testDetailsIndex.getAllTestDetails(partition);
			List<TestExecutionWithPartition> relevantTestExecutions = testExecutionIndex
					.getTestsForUniformPaths(partition,
							CollectionUtils.map(relevantTestDetails, TestDetails::toUniformPath));

			CollectionUtils.forEach(relevantTestDetails, relevantTestExecutions,
					(testDetails, testExecution) -> {
						if (testDetails.getLastChangedTimestamp() <= requestOptions.baselineTimestamp) {
							return;
						}

						if (testExecution == null
								|| testDetails.getLastChangedTimestamp() > testExecution.getTimestamp()) {
							result.add(PrioritizableTest.createForAddedOrModifiedTest(testDetails, partition));
						}
					});
		}
		return result;
	}

	/**
	 * Request tests are compared against stored details across all requested partitions. Unknown
	 * tests, and tests whose content differs, are put in the synthetic new-tests partition instead
	 * of a real one.
	 */
	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(
			Map<UniformPath, ClusteredTestDetails> testPathsAvailableForExecution, Set<String> partitions)
			throws StorageException {
		List<UniformPath> testUniformPathsAvailableForExecution = CollectionUtils.map(
				testPathsAvailableForExecution.values(),
				TestDetails::toUniformPath);
		List<TestDetails> alreadyKnownTestDetailsList = testDetailsIndex
				.getTestDetails(partitions, testUniformPathsAvailableForExecution);

		Set<PrioritizableTest> result = new HashSet<>();
		CollectionUtils.forEach(testUniformPathsAvailableForExecution, alreadyKnownTestDetailsList,
				(testUniformPathForExecution, existingTestDetails) -> {
					// The map is queried with the uniform path derived from its own values, so
					// this lookup only finds entries whose key equals the value's uniform path.
					TestDetails testDetailsFromRequest = testPathsAvailableForExecution.get(testUniformPathForExecution);
					if (isAddedOrChangedTest(existingTestDetails, testDetailsFromRequest)) {
						result.add(PrioritizableTest
								.createForAddedOrModifiedTest(testDetailsFromRequest, NEW_TESTS_PARTITION));
					}
				});
		return result;
	}

	private static boolean isAddedOrChangedTest(TestDetails existingTest, TestDetails testFromRequest) {
		// A missing stored test counts as added; content is compared with Objects.equals, so null
		// content on both sides counts as unchanged.
		return existingTest == null || !Objects.equals(testFromRequest.getContent(), existingTest.getContent());
	}

	private Set<PrioritizableTest> getImpactedTestsForMethods(
			List<MethodLocation> methodInfos)
			throws StorageException {

		// Coverage is merged across all requested partitions, so a test covering several of the
		// methods is reported once per partition and path.
		List<PartitionAndPath> testsCoveringMethods = testsToMethodsMapIndex
				.getAllCoveringTestsForMethodsMerged(requestOptions.partitions, methodInfos);
		return retrieveTestForPrioritization(testsCoveringMethods, ETestSelectionReason.COVERS_CHANGES);
	}

	private Set<PrioritizableTest> getFailedTests() throws StorageException {
		return getTestsWithResult(EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE),
				ETestSelectionReason.PREVIOUSLY_FAILED);
	}

	private Set<PrioritizableTest> getSkippedTests() throws StorageException {
		return getTestsWithResult(EnumSet.of(ETestExecutionResult.SKIPPED, ETestExecutionResult.IGNORED),
				ETestSelectionReason.PREVIOUSLY_SKIPPED);
	}

	/**
	 * Shared by the failed and skipped lookups; each found execution is reduced to its partition
	 * and uniform path and tagged with the given reason.
	 */
	private Set<PrioritizableTest> getTestsWithResult(EnumSet<ETestExecutionResult> consideredResults,
													  ETestSelectionReason selectionReason) throws StorageException {
		List<TestExecutionWithPartition> testsWithResult = testExecutionIndex
				.getTestsWithResult(requestOptions.partitions, consideredResults);
		List<PartitionAndPath> failedTests = CollectionUtils.map(testsWithResult,
				test -> new PartitionAndPath(test.getPartition(), test.getTestExecution().getUniformPath()));
		return retrieveTestForPrioritization(failedTests, selectionReason);
	}

	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests)
			throws StorageException {
		// Every known test is built with the COVERS_OTHER reason, and then any test equal to one
		// already impacted is removed.
		Set<PrioritizableTest> nonImpactedTests = retrieveTestForPrioritization(getAllTests(),
				ETestSelectionReason.COVERS_OTHER);
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	private List<PartitionAndPath> getAllTests() throws StorageException {
		List<PartitionAndPath> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.partitions);

		// When the request lists available tests, stored tests absent from that list are dropped,
		// so non-impacted tests are limited to ones that can actually run.
		if (requestOptions.containsAvailableTests()) {
			allTests.removeIf(test -> !requestOptions.testsAvailableForExecution.containsKey(test.toTestUniformPath()));
		}
		return allTests;
	}

	private static Set<PrioritizableTest> retrieveTestForPrioritization(
			List<PartitionAndPath> testUniformPaths, ETestSelectionReason testSelectionReason) {
		// Each partition and path becomes a test id plus reason; collecting into a set merges
		// entries that PrioritizableTest considers equal.
		return testUniformPaths.stream()
				.map(test -> new PrioritizableTest(TestUniformPathUtils.convertToTestId(test.getUniformPath()),
						testSelectionReason, test.getPartition()))
				.collect(Collectors.toSet());
	}

	/** Returns the methods that are being covered by each test. */
	public Collection<Set<String>> getCoveredMethodsPerTest(Set<PrioritizableTest> testSet) throws StorageException {
		// Each test is turned back into its partition and path before the index is asked which
		// methods it covers.
		List<PartitionAndPath> relevantPartitionAndPaths = CollectionUtils.map(testSet,
				PrioritizableTest::createPartitionAndPath);
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndPaths);
	}

	public List<TestExecutionWithPartition> getTestExecutions(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return testExecutionIndex.getTestsForUniformPaths(partition, testUniformPaths);
	}

	boolean isRequestedCommitProcessed() throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(requestOptions.endCommit.getBranchName());
		// Processed means the branch analysis has reached the end commit. For example, an analysis
		// at timestamp 500 covers an end commit at 500 or earlier, but not one at 501.
		return analysisState.getTimestamp() >= requestOptions.endCommit.getTimestamp();
	}

	private Set<PrioritizableTest> getImpactedTests(
			List<MethodLocation> methodsToTest) throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();

		// tests that cover changes from a to b
		impactedTests.addAll(getImpactedTestsForMethods(methodsToTest));

		// corner cases: failed tests from a are run on b; skipped tests from a are run on b
		impactedTests.addAll(getFailedTests());
		// Failed and skipped tests come from all requested partitions, regardless of whether they
		// touch the changed methods.
		impactedTests.addAll(getSkippedTests());

		// newly added or modified tests are transitively impacted
		impactedTests.addAll(getAddedOrModifiedTests());

		// ensure: no impacted deleted tests in result
		impactedTests.removeIf(requestOptions::testNoLongerExists);

		return impactedTests;
	}

	TestPrioritizationData getTestPrioritizationData() throws ServiceException, StorageException {
		List<MethodLocation> methodsToTest = getUntestedAddedOrModifiedMethods();
		Set<PrioritizableTest> impactedTests = getImpactedTests(methodsToTest);
		// Non-impacted tests are computed only after the impacted set is complete, so the removal
		// inside getNonImpactedTests sees every impacted test.
		if (requestOptions.includeNonImpactedTests) {
			impactedTests.addAll(getNonImpactedTests(impactedTests));
		}
		// The method list is passed on with the tests, so the result keeps the changes the
		// selection was based on.
		return new TestPrioritizationData(requestOptions, impactedTests, methodsToTest);
	}
}
