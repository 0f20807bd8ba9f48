package org.solmerio.engine.index.shared.tests;

/**
 * represents the result of a test execution
 */
public enum ETestExecutionResult {
	
	/** Test passed */
	PASSED,
	
	/** Test ignored */
	IGNORED,
	
	/** Test skipped */
	SKIPPED,
	
	/** Test failed due to an {@link AssertionError} in the test code.*/
	FAILURE,
	
	/** Test failed due to any other {@link Throwable}. */
	ERROR,

	/**
	 * The test ran, but its outcome could neither be rated as passed nor as failed (e.g. a result that the test
	 * framework reported as inconclusive).
	 */
	INCONCLUSIVE

}
