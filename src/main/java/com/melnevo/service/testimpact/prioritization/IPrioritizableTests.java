package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;

/**
 * One or more tests that are prioritized as a unit: a single test, or a cluster of tests that behaves like a single
 * test.
 */
public interface IPrioritizableTests {

	/** Returns the reasons why the test(s) were selected. */
	Set<ETestSelectionReason> getSelectionReasons();

	/** Sets the score computed by the prioritization strategy in the current round. */
	void setCurrentScore(double currentScore);

	/** Returns the score computed by the prioritization strategy in the current round. */
	double getCurrentScore();

	/** Returns the duration of the test(s) in milliseconds, or the given value if it is not known. */
	long getDurationInMs(long durationValueIfNotSet);

	/** Returns all methods covered by the test(s). */
	Set<MethodLocation> getCoveredMethods();

	/**
	 * Keeps only the given methods among those that the test(s) additionally cover (i.e. that are not yet covered by
	 * tests prioritized earlier).
	 */
	void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep);

	/** Returns the number of covered methods. */
	long getNumberOfCoveredMethods();

	/** Returns the number of methods that the test(s) additionally cover in the current round. */
	long getNumberOfCurrentAdditionallyCoveredMethods();
}
