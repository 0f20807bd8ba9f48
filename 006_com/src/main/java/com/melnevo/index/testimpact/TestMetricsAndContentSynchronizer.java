/*
 * Keeps the test-execution metrics, test-execution content, element history and test details
 * indexes in step with one delta of the test execution index at one commit. setTestExecutionIndex
 * must supply that index and its delta before process runs. process handles added or changed keys
 * first and deleted keys second. For added or changed keys, executions are looked up, their
 * details stored and metrics computed. Keys with no execution get token infos built from stored
 * test details, and all token infos then feed the content index and history. For deleted keys,
 * paths leave the history and content indexes and raw keys leave the metrics index.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This processor updates the test execution metric index and the test element token index with test executions or test details.
 * <p>
 * For tests that have test details but no test execution, artificial test execution tokens are created.
 */
@ASolmeRioProcessor
public class TestMetricsAndContentSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Commit descriptor containing the revision and branch name.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/**
	 * Input element history index
	 */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/**
	 * Metrics index for metrics for test executions.
	 */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index")
	public MetricsIndex testExecutionMetricsIndex;

	/**
	 * Test executions content index.
	 */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index")
	public TokenElementIndex testExecutionContentIndex;

	/**
	 * Test details index.
	 */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "rw-index")
	public TestDetailsIndex testDetailsIndex;

	/**
	 * Set together with keyDelta and read by both processing steps; the delta's keys are
	 * partition-and-path strings that PartitionIndexBase decodes.
	 */
	private TestExecutionIndex testExecutionIndex;
	private KeyDelta keyDelta;

	/** Sets the test execution index and its key delta. */
	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1)
	public void setTestExecutionIndex(@ASolmeRioAttribute(name = "r-index") TestExecutionIndex testExecutionIndex,
									  @ASolmeRioAttribute(name = "delta") KeyDelta keyDelta) {
		this.testExecutionIndex = testExecutionIndex;
		this.keyDelta = keyDelta;
	}

	@Override
	public Void process() throws SolmeRioException {
		processAdditionsAndChanges();
		processDeletions();
		return null;
	}

	/** Processes added or changed test executions */
	private void processAdditionsAndChanges() throws StorageException, SolmeRioException {
		// Holds token infos for real executions followed by artificial ones for keys known only
		// through test details.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = calculateAndStoreTestExecutionMetrics();

		TokenElementIndexesUpdater tokenElementIndexesUpdater = new TokenElementIndexesUpdater(
                testExecutionContentIndex, elementHistoryIndex);
		// Content and history are written for this commit from the combined token infos, after the
		// paths are converted to the form the updater takes.
		tokenElementIndexesUpdater.calculateAndStoreAddedOrChangedHistory(this.commit,
                UniformPathCompatibilityUtil.convertPairList(testExecutionTokenElementInfos));
	}

	private PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics()
			throws StorageException, SolmeRioException {
		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(this.keyDelta.getAddedOrChangedKeysAsStrings());
		// The code below pairs this list with the keys by position and treats a null entry as a
		// key without an execution.
		List<TestExecutionWithPartition> testExecutions =
				this.testExecutionIndex.getTestsPartitionAndPaths(addedOrChangedTestKeys);
		// Details of these executions are recorded at the commit's timestamp.
		this.testDetailsIndex.storeDetailsOfExecutions(testExecutions, this.commit.getTimestamp());

		// Every key, including ones without an execution, is handed to the metrics manager paired
		// with its entry.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
                this.testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(this.commit,
				getPathsAndTestExecutionsWithPartition(addedOrChangedTestKeys, testExecutions));

		// Artificial entries are built from whatever details the index returns for these keys, not
		// from the keys themselves.
		PairList<UniformPath, TokenElementInfo> artificialTestExecutionTokenElementInfos =
				toArtificialTestDetailsEntries(getTestKeysWithoutTestExecution(addedOrChangedTestKeys, testExecutions));

		testExecutionTokenElementInfos.addAll(artificialTestExecutionTokenElementInfos);

		return testExecutionTokenElementInfos;
	}

	private static PairList<UniformPath, TestExecutionWithPartition>
	getPathsAndTestExecutionsWithPartition(List<PartitionAndPath> addedOrChangedTestKeys,
										   List<TestExecutionWithPartition> testExecutions) {
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartition =
				new PairList<>(addedOrChangedTestKeys.size());
		// forEach walks both lists in step; for example, keys [k1, k2] with executions [e1, null]
		// give the pairs (k1, e1) and (k2, null).
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions,
				(partitionAndPath, testExecution) ->
						pathsAndTestExecutionsWithPartition.add(
                                UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath()), testExecution));
		return pathsAndTestExecutionsWithPartition;
	}

	private PairList<UniformPath, TokenElementInfo>
	toArtificialTestDetailsEntries(List<PartitionAndPath> testsWithoutTestExecution)
			throws StorageException {
		List<TestDetails> testDetails = this.testDetailsIndex.getTestDetails(testsWithoutTestExecution);
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos =
				new PairList<>(testDetails.size());

		for (TestDetails testDetailInfo : testDetails) {
			// The path is taken from the stored details, not from the key that was looked up.
			UniformPath uniformPath = testDetailInfo.toUniformPath();
			// Uses the path text as the element text and TEXT as the language, so the content
			// index gets an entry for the test even without an execution.
			testExecutionTokenElementInfos
					.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(),
							ELanguage.TEXT, ""));
		}
		return testExecutionTokenElementInfos;
	}

	/**
	 * Returns the test keys for which no test execution exists.
	 */
	private static List<PartitionAndPath> getTestKeysWithoutTestExecution(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		List<PartitionAndPath> testsWithoutTestExecution = new ArrayList<>();
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions,
				(testPartitionAndPath, testExecution) -> {
					// A null at the key's position marks a test without an execution; keys [k1,
					// k2] with executions [e1, null] yield [k2].
					if (testExecution == null) {
						testsWithoutTestExecution.add(testPartitionAndPath);
					}
				});
		return testsWithoutTestExecution;
	}

	private void processDeletions() throws StorageException {
		// The same path can occur in several partitions, so paths are made distinct before removal
		// from the path-keyed history and content indexes.
		List<String> deletedTestPaths = PartitionIndexBase.getPartitionAndPaths(this.keyDelta.getDeletedKeysAsStrings()).stream()
				.map(PartitionAndPath::getUniformPath).distinct().collect(Collectors.toList());

		// remove from all indexes
		this.elementHistoryIndex.removeValues(deletedTestPaths);
		this.testExecutionContentIndex.removeValues(deletedTestPaths);
		// Unlike the two indexes above, the metrics index is cleared with the raw deleted keys,
		// not with the distinct paths.
		this.testExecutionMetricsIndex.removeKeys(this.keyDelta.getDeletedKeysAsStrings());
	}

}
