package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.Optional;

import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A TestInfoContainerBuilder creates and fills a {@link TestInfoContainer}.
 */
public interface TestInfoContainerBuilder {

	/**
	 * Creates and fills the corresponding test info containers depending on the implementation of the interface.
	 *
	 * @throws StorageException thrown if semantic conflicts due to inconsistent test-wise coverage data appear
	 */
	void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException;

	/**
	 * Creates the test ID and retrieves a corresponding {@link TestInfoContainer}. The test ID is the test
	 * path of the given test, resolved with the test-matching paths lookup.
	 *
	 * @param test                  The test from the given test-wise coverage report.
	 * @param coverageInfoRetriever The coverage info retriever to retrieve the container from.
	 * @param testMatchingPathsLookup The lookup to use for test path matching.
	 * @return The {@link TestInfoContainer} to store the coverage to.
	 */
	default TestInfoContainer createTestwiseCoverageInfo(TestInfo test, CoverageInfoRetriever coverageInfoRetriever,
														 IMatchingPathsLookup testMatchingPathsLookup) {
		// Trimming keeps surrounding whitespace in the report from yielding a different test path.
		UniformPath testUniformPath = TestUniformPathUtils.convertToTestUniformPath(test.uniformPath.trim());
        String testPath = ReportParserBase.resolveTestPath(testUniformPath, Optional.empty(), testMatchingPathsLookup).toString();
		// The resolved test path, interned through StringPool, is the test ID under which the
		// container is created.
		return coverageInfoRetriever.createTestwiseCoverageInfo(StringPool.intern(testPath));
	}

}
