package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testgap.query.CoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;
import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.ITestPrioritizationStrategyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Options for Test Impact Analysis parsed from the [HttpQuery].
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true,
				description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true,
				description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = TiaRequestOptions.PRIORITIZATION_STRATEGY_PARAMETER_NAME,
				description = TiaRequestOptions.PRIORITIZATION_STRATEGY_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = TiaRequestOptions.INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME,
				description = TiaRequestOptions.INCLUDE_NON_IMPACTED_TESTS_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "partitions",
				description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
})
public class TiaRequestOptions {

	/** The name of the parameter that specifies the used prioritization strategy */
	static final String PRIORITIZATION_STRATEGY_PARAMETER_NAME = "prioritizationStrategy";

	// Annotation attributes need compile-time constants, which is why these descriptions are
	// static final strings.
	static final String PRIORITIZATION_STRATEGY_PARAMETER_DOC = "The name of the test prioritization strategy";

	/** The name of the parameter that specifies whether non-impacted tests should be included. */
	static final String INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME = "includeNonImpacted";

	static final String INCLUDE_NON_IMPACTED_TESTS_PARAMETER_DOC = "Append and prioritize non-impacted tests after impacted tests";

	/** The timestamp of the set baseline. */
	final long baselineTimestamp;

	/** The end commit for the Test Impact Analysis. */
	final CommitDescriptor endCommit;

	/** Partitions to consider. */
	final Set<String> partitions;

	/**
	 * This is sent as json list with a PUT request.
	 * <p>
	 * Tests that are given in this list but not in the database are considered "new", resulting in TIA to run them.
	 */
	final Map<UniformPath, TestDetails> testsAvailableForExecution;

	/** [TgaPathRequest] that allows to query the Test Gap API. */
	final TgaPathRequest tgaRequest;

	/** The chosen test prioritization strategy. */
	final ITestPrioritizationStrategyType prioritizationStrategyType;

	/** Whether non-impacted tests should be included. */
	boolean includeNonImpactedTests;

	// No checks happen here. createFromHttpQuery always supplies non-null partitions, but it
	// supplies null testsAvailableForExecution for GET.
	private TiaRequestOptions(long baselineTimestamp,
							  CommitDescriptor endCommit,
							  Set<String> partitions,
							  Map<UniformPath, TestDetails> testsAvailableForExecution,
							  ITestPrioritizationStrategyType prioritizationStrategyType,
							  TgaPathRequest tgaRequest,
							  boolean includeNonImpactedTests) {
		this.baselineTimestamp = baselineTimestamp;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.testsAvailableForExecution = testsAvailableForExecution;
		this.prioritizationStrategyType = prioritizationStrategyType;
		this.tgaRequest = tgaRequest;
		this.includeNonImpactedTests = includeNonImpactedTests;
	}

	/**
	 * Creates an instance from the given [HttpQuery].
	 */
	public static TiaRequestOptions createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws ServiceException, StorageException {
		// Only GET and PUT are accepted. PUT is the method whose body carries the test list.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// A missing baseline becomes 0, so every change with a positive timestamp counts as after
		// the baseline.
		long baselineTimestamp =
				query.getLongParameter("baseline", 0L);
		CommitDescriptor endCommit =
				TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(serviceInfo));
		Map<UniformPath, TestDetails> testsAvailableForExecution = getTestsAvailableForExecution(query);
		Set<String> partitions = getPartitions(query, endCommit, serviceInfo);
		ITestPrioritizationStrategyType prioritizationStrategyType = getSelectedTestPrioritizationStrategy(query);
		// The partitions are copied into a list so that Test Gap data is read from exactly the
		// partitions TIA uses.
		TgaPathRequest tgaRequest = new TgaPathRequest("", baselineTimestamp, endCommit,
				new CoverageSourceOptions(Collections.emptyList(), new ArrayList<>(partitions), false, false,
						false), serviceInfo.getProjectId(), serviceInfo.getStorageLayer());
		boolean includeNonImpactedTests = query.getBooleanParameter(INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME);
		return new TiaRequestOptions(baselineTimestamp, endCommit, partitions, testsAvailableForExecution,
				prioritizationStrategyType, tgaRequest, includeNonImpactedTests);
	}

	@SuppressWarnings("unchecked")
	private static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(ISolmeRioServiceInfo serviceInfo) {
		// The index is opened only when the factory is invoked, not when it is created.
		return () -> serviceInfo.getProjectStorageSystem().openProjectIndex(
				CommitDescriptorIndex.class, null
		);
	}

	/** If true, we have a list of test available for execution available */
	public boolean containsAvailableTests() {
		// Null means a GET request. An empty PUT list is rejected while parsing, so a non-null map
		// always has entries.
		return testsAvailableForExecution != null;
	}

	/** Returns if for the given [TestForPrioritization] object we cannot find the test details in [testsAvailableForExecution] */
	public boolean testNoLongerExists(TestForPrioritization detailsForPrioritization) {
		// This is always false without a list, so for GET no test is ever treated as gone.
		return containsAvailableTests() && !testsAvailableForExecution.containsKey(detailsForPrioritization.toUniformPath());
	}

	/**
	 * Returns the test coverage partitions that TIA should use. We use all partitions if the client did not specify
	 * any.
	 */
	protected static Set<String> getPartitions(HttpQuery query,
											   CommitDescriptor endCommit, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		List<String> partitions = query.getMultiParameterAsStringList("partitions");
		// If no partitions are given, every partition the tests-to-methods index knows at the end
		// commit is used.
		if (partitions.isEmpty()) {
			TestsToMethodsMapIndex testsToMethodsMapIndex =
					serviceInfo.getProjectStorageSystem().openProjectIndex(TestsToMethodsMapIndex.class,
							IndexUtils.createReadHistoryAccessOption(endCommit));
			// Copying into a set collapses partitions that were given more than once.
			return new HashSet<>(testsToMethodsMapIndex.getPartitions());
		}
		return new HashSet<>(partitions);
	}

	/**
	 * Retrieves the test that are specified to be executed in this [HttpQuery] if it only includes a partial list of test.
	 */
	private static Map<UniformPath, TestDetails> getTestsAvailableForExecution(HttpQuery query) throws BadRequestException {
		// Null, not an empty map, marks "no list given". containsAvailableTests depends on this
		// distinction.
		if (query.getMethod() == EHttpMethod.GET) {
			return null;
		}
		List<TestDetails> testDetailsFromRequest = getTestDetailsFromRequest(query);

		if (testDetailsFromRequest.isEmpty()) {
			throw new BadRequestException("The PUT request must contain a valid json test list or the list is empty.");
		}
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two entries with
		// the same uniform path fail the request with a BadRequestException.
		try {
			return testDetailsFromRequest.stream()
					.collect(Collectors.toMap(TestDetails::toUniformPath, test -> test));
		} catch (IllegalStateException e) {
			throw new BadRequestException("The PUT request contains the same test more than once.", e);
		}
	}

	/** Parses a List of [TestDetails] from the given [HttpQuery].*/
	private static List<TestDetails> getTestDetailsFromRequest(HttpQuery query) throws BadRequestException {
		try {
			// Any deserialization failure is reported to the client as a bad request.
			return Arrays.asList(JsonUtils.deserializeFromJson(query.getContent(), TestDetails[].class));
		} catch (SolmeRioException e) {
			throw new BadRequestException("The request does not contain a valid json test list.", e);
		}
	}

	private static ITestPrioritizationStrategyType getSelectedTestPrioritizationStrategy(HttpQuery query)
			throws BadRequestException {
		// If the parameter is absent, the default strategy's name is used. It is then matched
		// ignoring case.
		String testPrioritizationStrategyName =
				query.getStringParameter(
						PRIORITIZATION_STRATEGY_PARAMETER_NAME,
						ETestPrioritizationStrategy.getDefault().name());
		ETestPrioritizationStrategy strategy =
				EnumUtils.valueOfIgnoreCase(ETestPrioritizationStrategy.class, testPrioritizationStrategyName);
		if (strategy == null) {
			// The message lists every supported strategy, so the client can correct the value.
			throw new BadRequestException("Unknown test prioritization strategy: " + testPrioritizationStrategyName
					+ " (Supported values are: " + Arrays.asList(ETestPrioritizationStrategy.values()).toString() + ")");
		}

		return strategy;
	}
}
