package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Data retriever that retrieves the data needed for Test Impact Analysis
 */
public class TiaDataRetriever {

	/** The name of the dummy partition used for added and modified tests */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaRequestOptions requestOptions;

	private TestDetailsIndex testDetailsIndex;
	private TestExecutionIndex testExecutionIndex;
	private TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** Creates a new data retriever with the given parameters. */
	public TiaDataRetriever(TiaRequestOptions requestOptions, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// All three indexes are opened with the same history option built from endCommit, so every
		// read in this class sees the data as of that one commit.
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(requestOptions.endCommit);
		this.requestOptions = requestOptions;
		testDetailsIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestDetailsIndex.class,
				historyAccessOption);
		testExecutionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestExecutionIndex.class,
				historyAccessOption);
		testsToMethodsMapIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
	}

	/**
	 * Returns all methods that were either added or modified (since the baseline date) and have not yet been tested
	 * since that change.
	 */
	public List<MethodLocation> getUntestedAddedOrModifiedMethods() throws StorageException, ServiceException {
		// computed via the Test Gap API
		UnassessedTestGapData unassessedTestGapData = requestOptions.tgaRequest.fetchUnassessedData();

		// A method is kept only if it changed strictly after the baseline and its last test is
		// strictly older than that change. Example: baseline 100, change at 150 and test at 150
		// means the method counts as tested and is dropped.
		return unassessedTestGapData.getMethods().stream()
				.filter(method -> requestOptions.baselineTimestamp < method.getLastChangeTimestamp())
				.filter(method -> method.getLastTestTimestamp() < method.getLastChangeTimestamp())
				.map(UnassessedTestGapData.UnassessedMethodData::getLocation).collect(Collectors.toList());
	}

	/**
	 * Returns the tests for all tests that were... 1. Added to MelneVo within the baseline-end commit range. (So
	 * their timestamp values where within the baseline-end commit range and we found no database entry for them) 2.
	 * Modified within the baseline-end commit range. (So there was a database entry, but its changed timestamp value was
	 * between the baseline and end timestamp values) 3. Are [available for execution](#testsAvailableForExecution) but
	 * unknown to MelneVo database. Tests this condition has matched will be associated to the partition value
	 * [com.melnevo.service.testimpact.TiaDataRetriever#NEW_TESTS_PARTITION](#NEW_TESTS_PARTITION)
	 */
	public Collection<TestForPrioritization> getAddedOrModifiedTests() throws StorageException {
		// This set is a new HashSet, so the tests found only through the request list can be added
		// into it.
		Set<TestForPrioritization> result = getAddedOrModifiedTestsFromDatabase();
		// The list exists only for PUT requests. For GET it is null and condition 3 is never
		// checked.
		if (requestOptions.containsAvailableTests()) {
			result.addAll(
					getAddedAndModifiedTestsFromList(requestOptions.testsAvailableForExecution, requestOptions.partitions)
			);
		}
		return result;
	}

	/**
	 * Returns the tests for all tests that were... 1. Added to MelneVo within the baseline-end commit range. (So
	 * their timestamp values where within the baseline-end commit range and we found no database entry for them) 2.
	 * Modified within the baseline-end commit range. (So there was a database entry, but its changed timestamp value was
	 * between the baseline and end timestamp values)
	 * <p>
	 * If this method is called, we don't know if a test is indeed unknown, because there is no database. The only thing
	 * we know are database entries. Hence, condition 3. listed in [getAddedOrModifiedTests] is matched via
	 * [getAddedAndModifiedTestsFromList].
	 */
	private Set<TestForPrioritization> getAddedOrModifiedTestsFromDatabase() throws StorageException {
		Set<TestForPrioritization> result = new HashSet<>();
		for (String partition : requestOptions.partitions) {
			List<TestDetails> relevantTestDetails = testDetailsIndex.getAllTestDetails(partition);
			// The lambda below pairs each details entry with the execution looked up for its path,
			// and treats a null execution as a missing one.
			List<TestExecutionWithPartition> relevantTestExecutions = testExecutionIndex.getTestsForUniformPaths(partition,
					CollectionUtils.map(relevantTestDetails, TestDetails::toUniformPath));

			CollectionUtils.forEach(relevantTestDetails, relevantTestExecutions, (testDetails, testExecution) -> {
				// We don't care about any tests changed before the baseline
				if (testDetails.getLastChangedTimestamp() <= requestOptions.baselineTimestamp) {
					return;
				}

				// There were no test execution, thus this is a new test
				if (testExecution == null ||
						// We cannot determine if this test was run with the changes since the test changed after the
						// last execution. Hence, we count only that test as added/modified.
						testDetails.getLastChangedTimestamp() > testExecution.getTimestamp()) {
					// Tests found in the database keep their real partition. Only tests that come
					// solely from the request list get NEW_TESTS_PARTITION.
					result.add(TestForPrioritization.createForAddedOrModifiedTest(testDetails, partition));
				}
			});
		}

		return result;
	}

	/**
	 * Returns all tests from the given list of all test (UniformPath -> TestDetails) that we encountered the test that
	 * matches condition 3. listed in [getAddedOrModifiedTests]. Tests this condition has matched will be associated to
	 * the partition value
	 * [com.melnevo.service.testimpact.TiaDataRetriever#NEW_TESTS_PARTITION](#NEW_TESTS_PARTITION)
	 */
	private Set<TestForPrioritization> getAddedAndModifiedTestsFromList(Map<UniformPath, TestDetails> testPathsAvailableForExecution, Set<String> partitions) throws StorageException {
		List<UniformPath> testUniformPathsAvailableForExecution = CollectionUtils.map(
				testPathsAvailableForExecution.values(), TestDetails::toUniformPath
		);
		// Known details are looked up across all requested partitions at once. The lambda below
		// gets null for a path that has no stored details.
		List<TestDetails> alreadyKnownTestDetailsList = testDetailsIndex.getTestDetails(
				partitions, testUniformPathsAvailableForExecution);

		Set<TestForPrioritization> result = new HashSet<>();

		CollectionUtils.forEach(
				testUniformPathsAvailableForExecution, alreadyKnownTestDetailsList,
				(testUniformPathForExecution, existingTestDetails) -> {
					// We know from testPathsAvailableForExecution that:
					// - This test is available for execution
					// - We have test details (that may come from this list) available for testUniformPathForExecution
					TestDetails testDetailsFromRequest = testPathsAvailableForExecution.get(testUniformPathForExecution);
					// The request map's keys and these paths both come from
					// TestDetails::toUniformPath, so the lookup above finds a value for every
					// path.
					if (isAddedOrChangedTest(existingTestDetails, testDetailsFromRequest)) {
						// The request's own details are stored, not the database ones, because
						// only the request knows the current content.
						result.add(TestForPrioritization.createForAddedOrModifiedTest(testDetailsFromRequest, NEW_TESTS_PARTITION));
					}
				}
		);

		return result;
	}

	/**
	 * Returns true when there are no stored details (added) or when the stored content differs
	 * (changed). The request-side details are read only when stored details exist, and two null
	 * contents count as equal.
	 */
	private static boolean isAddedOrChangedTest(TestDetails existingTest, TestDetails testFromRequest) {
		return existingTest == null ||
				// This test still exists but was changed.
				!Objects.equals(testFromRequest.getContent(), existingTest.getContent());
	}

	/** Returns all tests that have already been executed and cover the given methods. */
	protected Set<TestForPrioritization> getImpactedTestsForMethods(List<MethodLocation> methodInfos) throws StorageException {
		// Covering tests from all requested partitions are merged into one list before conversion.
		List<PartitionAndPath> testsCoveringMethods = new ArrayList<>();
		testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(requestOptions.partitions,
				CollectionUtils.mapToSet(methodInfos, MethodId::of)).forEach(testsCoveringMethods::add);
		return retrieveTestForPrioritization(testsCoveringMethods, ETestSelectionReason.COVERS_CHANGES);
	}

	/** Returns all tests that failed the last time they were executed. */
	public Set<TestForPrioritization> getFailedTests() throws StorageException {
		// Both ERROR and FAILURE count as a failed last run.
		return getTestsWithResult(EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE),
				ETestSelectionReason.PREVIOUSLY_FAILED);
	}

	/** Returns all tests that were skipped/ignored the last time they were executed. */
	public Set<TestForPrioritization> getSkippedTests() throws StorageException {
		return getTestsWithResult(EnumSet.of(ETestExecutionResult.SKIPPED, ETestExecutionResult.IGNORED),
				ETestSelectionReason.PREVIOUSLY_SKIPPED);
	}

	/**
	 * Returns all tests whose last test execution had the given result.
	 */
	private Set<TestForPrioritization> getTestsWithResult(
			EnumSet<ETestExecutionResult> consideredResults,
			ETestSelectionReason selectionReason) throws StorageException {
		List<TestExecutionWithPartition> testsWithResult = testExecutionIndex.getTestsWithResult(requestOptions.partitions,
				consideredResults);
		// Only partition and path are kept from each execution, and the result is used for both
		// failed and skipped tests.
		List<PartitionAndPath> failedTests = CollectionUtils.map(testsWithResult,
				test -> new PartitionAndPath(test.getPartition(), test.getTestExecution()
						.getUniformPath()));
		return retrieveTestForPrioritization(failedTests, selectionReason);
	}

	/** Returns all tests that were not previously flagged as impacted. */
	public Collection<TestForPrioritization> getNonImpactedTests(Set<TestForPrioritization> impactedTests)
			throws StorageException {
		// A fresh set is built here, so removing entries from it leaves the caller's impactedTests
		// untouched.
		Set<TestForPrioritization> nonImpactedTests = retrieveTestForPrioritization(getAllTests(),
				ETestSelectionReason.COVERS_OTHER);
		// Which entries are removed depends on how TestForPrioritization defines equality, because
		// these entries all carry COVERS_OTHER.
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	/**
	 * Returns all tests that exist within the given partitions. If a partial list of test to run have been requested,
	 * in this case filters out all tests in the list that are not available for execution.
	 */
	private List<PartitionAndPath> getAllTests() throws StorageException {
		List<PartitionAndPath> allTests = new ArrayList<>(testsToMethodsMapIndex.getAllTests(requestOptions.partitions));
		if (requestOptions.containsAvailableTests()) {
			// Matching is by uniform path only, so a listed test is kept in every partition where
			// it appears. The returned list must be modifiable for removeIf.
			allTests.removeIf(test -> !requestOptions.testsAvailableForExecution.containsKey(test.toTestUniformPath()));
		}
		return allTests;
	}

	/** Creates a [TestForPrioritization] object for each entry in [testUniformPaths] */
	private static Set<TestForPrioritization> retrieveTestForPrioritization(
			List<PartitionAndPath> testUniformPaths,
			ETestSelectionReason testSelectionReason) {
		// Entries equal after stripping the prefix collapse into one set element.
		return testUniformPaths.stream()
				.map(test -> {
					// the test uniform paths are stored by the index with the test prefix, but are returned by the api
					// without the prefix as this is cleaner and consistent with other API calls.
					String testUniformPath = StringUtils.stripPrefix(test.getUniformPath(), UniformPath.EType.TEST.getPrefix()
							+ UniformPathUtils.SEPARATOR);
					return new TestForPrioritization(testUniformPath, testSelectionReason, test.getPartition());
				})
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the methods covered by the given tests for each test individually.
	 */
	public Collection<Set<String>> getCoveredMethodsPerTest(Set<TestForPrioritization> testSet) throws StorageException {
		// Each test is passed on as a partition and path pair, so the same path in two partitions
		// is looked up separately.
		List<PartitionAndTest> relevantPartitionAndPaths = CollectionUtils.map(testSet,
				test -> new PartitionAndTest(test.partition, test.toUniformPath().toString()));
		return CollectionUtils.map(testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndPaths),
				methods -> CollectionUtils.mapToSet(methods, MethodId::toIndexKey));
	}

	/**
	 * Retrieves the test execution details for all test with the provided uniform paths from the partition.
	 */
	public List<TestExecutionWithPartition> getTestExecutions(
			String partition, List<UniformPath> testUniformPaths) throws StorageException {
		return testExecutionIndex.getTestsForUniformPaths(partition, testUniformPaths);
	}
}
