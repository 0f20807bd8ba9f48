package org.solmerio.engine.sourcecode.coverage;

/**
 * Provides the containers into which coverage report parsers write the coverage they read: line coverage per file
 * and test-wise coverage per test.
 */
public interface CoverageInfoRetriever {

	/** Returns the line coverage of the given file, creating an empty one on first request. */
	LineCoverageInfo getOrCreateLineCoverageInfo(String uniformPath);

	/** Creates the container for the coverage of the test with the given id. */
	TestInfoContainer createTestwiseCoverageInfo(String testId);
}
