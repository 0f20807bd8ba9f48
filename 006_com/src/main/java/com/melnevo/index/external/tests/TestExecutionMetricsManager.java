/*
 * For each test execution under a uniform path, builds a text token element holding the result
 * message and passes the execution to each of three metrics, which cache their values. Only after
 * all executions are handled is each metric's cache written to the metrics index under that
 * metric's partition. The returned list has one element per execution in input order, and
 * getPartitions reports the partitions those writes use.
 */
package com.melnevo.index.external.tests;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Manages the computation of different test execution metrics. */
public class TestExecutionMetricsManager {

	/**
	 * Registration order is the order of computation, of storage and of the list returned by
	 * getPartitions.
	 */
	private final List<ITestExecutionMetric> testExecutionMetrics = new ArrayList<>();
	private final MetricsIndex testExecutionMetricsIndex;

	public TestExecutionMetricsManager(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
		// All three metrics cache into and are stored through the same metrics index.
		testExecutionMetrics.add(new TestCountMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testExecutionMetricsIndex));
	}

	/**
	 * Calculates the test execution metrics for the given test executions, stores them in the metrics index and returns
	 * token element infos holding the formatted result of each test execution.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<UniformPath, TestExecutionWithPartition> testExecutions) throws SolmeRioException {
		PairList<UniformPath, TokenElementInfo> tokenElementInfos = new PairList<>(testExecutions.size());
		for (Iterator iterator = testExecutions.iterator(); iterator.hasNext();) {
			Pair<UniformPath, TestExecutionWithPartition> pathAndExecution = (Pair<UniformPath, TestExecutionWithPartition>) iterator
					.next();

			UniformPath uniformPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond().getTestExecution();
			// Element content is the execution's message, or the result name when there is none.
			TokenElementInfo testExecutionElement = TokenElementInfo.createWithLocalPreprocessing(
					uniformPath.toString(), ELanguage.TEXT,
					formatResult(testExecution.getResult(), testExecution.getMessage()));
			tokenElementInfos.add(uniformPath, testExecutionElement);

			// Each metric only caches its value per path here; nothing reaches the index yet.
			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(uniformPath.toString(), commit, testExecution);
			}
		}

		// Values are written once per metric after the loop, so an exception while computing any
		// execution stores nothing for this call.
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testExecutionMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}

		return tokenElementInfos;
	}

	private static String formatResult(ETestExecutionResult result, Optional<String> message) {
		// A present message wins; an execution without one falls back to the name of its result
		// constant.
		String messageText = message.orElse(result.name());
		// Line breaks in the text are replaced with "\n".
		return StringUtils.replaceLineBreaks(messageText, "\n");
	}

	/** Returns all partitions that are affected by metric calculation. */
	public List<String> getPartitions() {
		// Same partitions the store loop writes to, in registration order.
		return CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
	}

}
