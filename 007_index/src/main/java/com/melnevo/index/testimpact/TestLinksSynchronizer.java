/*
 * Keeps two indexes in step with changes to test executions and test implementations: the links
 * index, which records the implementation and partitions of each execution, and the reverse index
 * from implementation path to execution paths. execute reads both key deltas and resolves an
 * implementation for each added or changed execution and for each execution whose implementation
 * was deleted. It then writes the reverse mapping, updates the links index, and finally drops
 * deleted implementations from the reverse index. Resolution strips parameter and call-signature
 * suffixes, looks candidates up in a preloaded path lookup, and narrows them by test-location
 * patterns or by requiring a single candidate.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PreloadedMatchingPathsLookup;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Step computes and stores the links of test executions to their corresponding test implementations.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class TestLinksSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Test implementations delta. */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	/** Test executions delta. */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	/** Test execution index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/** Test path lookup index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	/** Test implementation path to test execution path index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	/** Test links index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	/** Lookup for test path (e.g. tests/nsis/CheckInstallerTestCase.py). */
	private PreloadedMatchingPathsLookup testMatchingPathsLookup;

	// Order matters here. The lookup must exist before any resolution, because
	// resolveTestImplementationPath reads it. The executions of deleted implementations are
	// fetched before their paths are removed from the reverse index on the last line. New
	// implementation-to-execution links are added before updateTestLinksIndex, so
	// updateTestsWithoutExecutions sees those implementations as having executions.
	@Override
	public void execute() throws StorageException {
		// Rebuilt on every run, so candidate paths reflect the current state of the test path
		// lookup index.
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();

		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER,
				() -> "Test execution added/changed keys: " + keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER,
				() -> "Test execution deleted keys: " + keyDeltaTestExecutions.getDeletedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER, () -> "Test implementation added/changed keys: "
				+ keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER,
				() -> "Test implementation deleted keys: " + keyDeltaTestImplementations.getDeletedKeysAsStrings());
		// Executions linked to now-deleted implementations must be re-resolved, because their old
		// target is gone.
		Set<String> executionsForDeletedTestImplementations = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(keyDeltaTestImplementations.getDeletedKeysAsStrings());

		// The result may hold the same execution path twice: once from the changed-executions pass
		// and once from the deleted-implementations pass.
		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks = calculateLinksFromTestExecutionsToTestImplementations(
				executionsForDeletedTestImplementations, keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		Map<String, HashSet<String>> testImplementationsToExecutions = buildTestImplementationToExecutionsMapping(
				testExecutionsWithTestLinks);

		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		updateTestLinksIndex(testExecutionsWithTestLinks);

		testImplementationPathToExecutionPathIndex
				.deleteTestImplementationPaths(keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	// Inverts the resolved links into implementation path → set of execution path strings. For
	// example, a/t1 and a/t2 both resolving to src/T.py give {"src/T.py": {"a/t1", "a/t2"}}. Pairs
	// with no resolved implementation contribute nothing, and duplicates collapse inside each set.
	private static @NonNull Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();

		for (Pair<UniformPath, TestLinks> testExecutionWithTestLink : testExecutionsWithTestLinks) {
			UniformPath key = testExecutionWithTestLink.getFirst();
			if (!key.isTestExecutionPath()) {
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();
			String testImplementation = testLinks.getTestImplementation();
			// A null implementation means resolution found no unique match, so there is nothing to
			// index for this execution.
			if (testImplementation == null) {
				continue;
			}

			testImplementationsToExecutions.computeIfAbsent(testImplementation, k -> new HashSet<>())
					.add(key.toString());
		}
		return testImplementationsToExecutions;
	}

	/**
	 * Updates the {@link TestLinksIndex}:
	 * <ul>
	 * <li>add executions for {@code testExecutionsWithTestLinks}</li>
	 * <li>remove executions for {@link #keyDeltaTestExecutions} deleted keys</li>
	 * <li>update tests without executions for {@link #keyDeltaTestImplementations} added or changed keys</li>
	 * <li>remove tests for {@link #keyDeltaTestImplementations} deleted keys and for the test implementations
	 * linked in {@code testExecutionsWithTestLinks}</li>
	 * </ul>
	 */
	private void updateTestLinksIndex(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks)
			throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER,
				() -> "Adding test executions to test link index for: " + testExecutionsWithTestLinks);
		// Additions come first. The removal that follows only concerns keys the execution delta
		// reports as deleted.
		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks);

		List<PartitionAndPath> deletedTestExecutionPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER, () -> "Removing test executions from test link index for: "
				+ deletedTestExecutionPartitionAndPaths);
		// The returned pairs of execution path and implementation let the reverse index drop
		// exactly the links that were removed.
		PairList<String, String> removedTestExecutionPathsAndImplementation = testLinksIndex
				.removeTestExecutions(deletedTestExecutionPartitionAndPaths);
		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);

		// Runs after the reverse index has received this run's additions and removals, so its null
		// check reflects the updated state.
		updateTestsWithoutExecutions();

		// The union covers deleted implementation keys plus every non-null implementation resolved
		// in this run. It is a set, so an implementation named by both sources is passed only
		// once.
		HashSet<String> deletedTests = CollectionUtils.unionSet(keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.extractSecondList(),
						links -> links.getTestImplementation() != null, TestLinks::getTestImplementation));
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER,
				() -> "Removing test implementations from test link index for: " + deletedTests);
		testLinksIndex.removeTestImplementations(deletedTests);
	}

	/**
	 * Find all added or changed test implementations without executions and add them to
	 * {@link TestLinksIndex#addNewTestImplementationsWithoutExecution}.
	 */
	private void updateTestsWithoutExecutions() throws StorageException {
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();

		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();

		// Returns one entry per input path, in the same order. The loop below depends on that
		// positional pairing.
		List<HashSet<String>> executionsForImplementationPaths = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPaths(changedTestImplementations);
		CollectionUtils.forEach(changedTestImplementations, executionsForImplementationPaths,
				(changedTestImplementation, executionPaths) -> {
					// A null entry means the reverse index holds no executions for this
					// implementation, so it is registered as a test without execution.
					if (executionPaths == null) {
						updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
					}
				});
		LOGGER.trace(TestHistorySynchronizer.TEST_SYNCHRONIZATION_LOG_MARKER, () -> "Adding test implementation to test link index for: "
				+ updatedTestImplementationPathsWithoutTestExecutions);
		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	/**
	 * Calculate and return which test executions
	 * should be linked to which test implementations by checking the given {@link TestExecution test executions'}
	 * metadata and
	 * falling back to the string-based resolution if the links are not described in the metadata.
	 */
	@Nonnull
	private PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(
			Set<String> executionsForDeletedTestImplementations, List<String> addedOrChangedTestExecutions)
			throws StorageException {

		// Added or changed keys carry partition information, so they are split into partition and
		// path before the index lookup.
		List<PartitionAndPath> testExecutionPathsUpdated = PartitionIndexBase
				.getPartitionAndPaths(addedOrChangedTestExecutions);
		ListMap<UniformPath, TestExecutionWithPartition> testExecutionByUniformPath = getTestExecutionByPathMap(
				testExecutionPathsUpdated);

		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();
		// Each execution path is handled once, even when it occurs in several partitions.
		for (Map.Entry<UniformPath, List<TestExecutionWithPartition>> testExecution : testExecutionByUniformPath
				.entrySet()) {
			UniformPath testExecutionPath = testExecution.getKey();
			List<TestExecutionWithPartition> testExecutionsWithPartition = testExecution.getValue();

			// Entries are only created through add, so each list has at least one element. Test
			// locations are taken from the first partition's execution only.
			List<String> testLocations = testExecutionsWithPartition.get(0).getTestExecution().getTestLocations();
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, testLocations);

			// All partitions in which this execution path occurs are stored together on one link.
			Set<String> partitions = testExecutionsWithPartition.stream()
					.map(TestExecutionWithPartition::getPartition)
					.collect(Collectors.toSet());
			testExecutionsWithImplementations.add(testExecutionPath,
					new TestLinks(testImplementationPath, partitions));
		}

		for (String executionForDeletedTestImplementation : executionsForDeletedTestImplementations) {
			UniformPath testExecutionPath = UniformPathCompatibilityUtil.convert(executionForDeletedTestImplementation);
			// No test locations are passed, so only a single unambiguous candidate can be accepted
			// here.
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, null);

			// An empty partition set is used, since these executions were not reloaded from the
			// execution index.
			testExecutionsWithImplementations.add(testExecutionPath, new TestLinks(testImplementationPath, Set.of()));
		}

		return testExecutionsWithImplementations;
	}

	/** Get implementation path for a {@code testExecutionPath}. */
	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath,
			@Nullable List<String> testLocations) {
		// Throws IllegalArgumentException for paths that are not test execution paths. Callers
		// therefore must pass only execution paths.
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		// The parameter suffix is removed before the call signature. Both "t[1](a)" and "t(a)[1]"
		// reduce to "t".
		if (isParameterizedPath(testExecutionPath)) {
			// strip the parameter part, e.g. "myTest[1]" becomes "myTest"
			String testNameWithoutParameter = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		if (containsCallSignature(testExecutionPath)) {
			// delete call signature to find test implementation
			String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}

		// find the implementation path, which ends with the path stored in the execution info
		String testNameSuffix = testExecutionPath.getSubPath(0).toString();

		// All known test paths that match this suffix. There may be zero, one or several.
		Collection<String> bestPath = testMatchingPathsLookup.lookupAllPaths(testNameSuffix);
		// When locations are given, they decide the outcome even if there is only one candidate.
		// An empty location list therefore yields null.
		if (testLocations != null) {
			return resolveTestImplementationPathWithLocations(testLocations, bestPath);
		} else if (bestPath.size() == 1) {
			return UniformPathCompatibilityUtil.convert(bestPath.iterator().next());
		} else {
			return null;
		}
	}

	/** Select the first path that is matched by exactly one of the patterns in {@code testLocations}. */
	private static @Nullable UniformPath resolveTestImplementationPathWithLocations(
			@NonNull List<String> testLocations, Collection<String> bestPaths) {
		List<Pattern> testLocationPatterns = testLocations.stream()
				.map(testLocation -> AntPatternUtils.convertPattern(testLocation, true)).toList();
		for (String path : bestPaths) {
			long numberOfMatchingPatterns = testLocationPatterns.stream()
					.filter(pattern -> pattern.matcher(path).find())
					.count();
			// Exactly one match is required. Overlapping location patterns therefore never select
			// a path on their own.
			if (numberOfMatchingPatterns == 1) {
				return UniformPathCompatibilityUtil.convert(path);
			}
		}
		// Reached when no candidate matched exactly one pattern, including when there are no
		// candidates or no patterns.
		return null;
	}

	/**
	 * Get mapping of {@link UniformPath} to {@link TestExecutionWithPartition} from {@link #testExecutionIndex}
	 * for {@code testExecutionPathsUpdated}.
	 */
	private ListMap<UniformPath, TestExecutionWithPartition> getTestExecutionByPathMap(
			List<PartitionAndPath> testExecutionPathsUpdated) throws StorageException {
		List<TestExecutionWithPartition> testExecutionsUpdated = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionPathsUpdated);

		ListMap<UniformPath, TestExecutionWithPartition> testExecutionsByUniformPath = new ListMap<>();
		for (TestExecutionWithPartition executionWithPartition : testExecutionsUpdated) {
			UniformPath uniformPath = executionWithPartition.getTestExecution().toUniformPath();
			testExecutionsByUniformPath.add(uniformPath, executionWithPartition);
		}
		return testExecutionsByUniformPath;
	}

	// The index must be greater than 0. A segment that starts with "[" or contains no "[" is not
	// treated as parameterized, so stripping never leaves an empty name.
	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("[");
		return parameterIndex > 0;
	}

	// Uses the same rule as isParameterizedPath, applied to "(". For example, "run(int)" is
	// detected and later reduced to "run", while "(x)" is left unchanged.
	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("(");
		return parameterIndex > 0;
	}
}
