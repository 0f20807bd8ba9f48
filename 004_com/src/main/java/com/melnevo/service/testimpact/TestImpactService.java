package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Retrieves a list of relevant (prioritized) tests */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scopes = { ESolmeRioServiceScope.PROJECT }, id = TestImpactService.SERVICE_NAME)
@ASolmeRioServiceDoc(description = "Returns an ordered list of tests that are impacted by changes within a period of time.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TestForPrioritization>", description = "Ordered list of TestForPrioritization "
				+ "which are impacted by the changes, using a specified algorithm."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "List<TestForPrioritization>", description = "Ordered list of TestForPrioritization "
				+ "which are impacted by the changes, using a specified algorithm. "
				+ "Expects a list of test details as body of the request.") })
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = TiaRequestOptions.class)
public class TestImpactService extends AnalysisAwareQueryBasedCachingService {

	/** Service ID */
	public static final String SERVICE_NAME = "test-impact";

	// Set on each call to process and read later by createPrioritizationStrategy. That method
	// therefore only works after process has assigned it.
	private TiaRequestOptions tiaRequestOptions;

	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkProjectPermission(EProjectPermission.VIEW);

		// Must be assigned before prioritizeTests runs, since strategy creation reads the
		// prioritization type from this field.
		tiaRequestOptions = TiaRequestOptions.createFromHttpQuery(query, getServiceInfo());

		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaRequestOptions, getServiceInfo());
		List<MethodLocation> methodsToTest = dataRetriever.getUntestedAddedOrModifiedMethods();

		// A set, so a test found by several of the sources below is kept once, as far as
		// TestForPrioritization's equality decides.
		Set<TestForPrioritization> impactedTests = new HashSet<>();

		// All tests that cover either
		// - new methods
		// - or methods with source code changes
		impactedTests.addAll(dataRetriever.getImpactedTestsForMethods(methodsToTest));
		// Failed tests
		impactedTests.addAll(dataRetriever.getFailedTests());
		// Skipped tests
		impactedTests.addAll(dataRetriever.getSkippedTests());
		// Added or modified tests
		impactedTests.addAll(dataRetriever.getAddedOrModifiedTests());

		// Special case if you pass in an existing test list: filter all deleted tests in previous runs
		// if you have the current list of tests at your hands
		impactedTests.removeIf(tiaRequestOptions::testNoLongerExists);

		// And finally, all active but not necessarily impacted tests
		if (tiaRequestOptions.includeNonImpactedTests) {
			// Added after the removal of no-longer-existing tests. The non-impacted tests are
			// therefore not filtered by that check, and getNonImpactedTests sees the already
			// filtered set.
			impactedTests.addAll(dataRetriever.getNonImpactedTests(impactedTests));
		}

		// The methods to test are also passed to the strategy, not only used to find impacted
		// tests.
		List<TestForPrioritization> prioritizedTests = prioritizeTests(methodsToTest, impactedTests, dataRetriever);

		return serializeObjectToHttp(prioritizedTests, query);
	}

	/** Creates the preprocessing step manager and uses it to order the provided unordered tests. */
	private List<TestForPrioritization> prioritizeTests(List<MethodLocation> methodsToTest, Set<TestForPrioritization> impactedTests,
																TiaDataRetriever dataRetriever) throws ServiceException,
			StorageException {
		PreprocessingStepManager preprocessingStepManager = new PreprocessingStepManager();
		// Steps are registered before the strategy is created, so the strategy receives a manager
		// that already holds them.
		registerStepsToManager(preprocessingStepManager, dataRetriever);

		// The subclass hook runs after all test sources and removals are combined, immediately
		// before ordering.
		impactedTests = filterAvailableTestsBeforePrioritization(impactedTests);
		return orderTests(preprocessingStepManager, impactedTests, methodsToTest);
	}

	/** Registers the list of preprocessing steps to the manager */
	protected void registerStepsToManager(PreprocessingStepManager preprocessingStepManager, TiaDataRetriever dataRetriever) {
		// Registration order: covered methods are loaded before test durations.
		preprocessingStepManager.registerStep(new LoadCoveredMethodsStep(dataRetriever, getLogger()));
		preprocessingStepManager.registerStep(new LoadTestDurationStep(dataRetriever, getLogger()));
	}

	/** Return ordered tests */
	protected List<TestForPrioritization> orderTests(PreprocessingStepManager preprocessingStepManager,
													 Set<TestForPrioritization> unorderedTestDetails, List<MethodLocation> methodsToTest) throws ServiceException,
			StorageException {
		ITestPrioritizationStrategy prioritizationStrategy = createPrioritizationStrategy(preprocessingStepManager);

		return prioritizationStrategy.orderTests(unorderedTestDetails, methodsToTest);
	}

	/**
	 * Creates a strategy, based on the requested strategy type (priority which test to return first), which can
	 * prioritize the tests
	 */
	protected ITestPrioritizationStrategy createPrioritizationStrategy(PreprocessingStepManager preprocessingStepManager)
			throws ServiceException {
		try {
			// The strategy is instantiated reflectively, so reflection failures surface as an
			// internal service error.
			ITestPrioritizationStrategy testPrioritizationStrategy = tiaRequestOptions.prioritizationStrategyType.create();
			testPrioritizationStrategy.setPreprocessingStepManager(preprocessingStepManager);
			return testPrioritizationStrategy;
		} catch (ReflectiveOperationException e) {
			throw new InternalServiceException("Test prioritization failed", e);
		}
	}

	/**
	 * This method is used to filter out e.g. disabled/ignored tests before they are prioritized. By default, it does
	 * nothing.
	 */
	protected Set<TestForPrioritization> filterAvailableTestsBeforePrioritization(Set<TestForPrioritization> testDetails) {
		// Returns the given set unchanged; subclasses override this to drop tests.
		return testDetails;
	}
}
