/*
 * Turns a test-wise coverage report into per-test coverage containers. For each test, `build` gets
 * a container keyed by the test's resolved path and copies the test's content, duration, result
 * and message into it. `collectCoverage` then maps each covered file in the report to a known path
 * and records that file's covered lines in the container.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;

import java.util.List;

import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

public class TestInfoContainerBuilderV1 implements TestInfoContainerBuilder {

	private final CoverageInfoRetriever coverageInfoRetriever;
	/**
	 * Resolves the covered source file paths from the report, while testMatchingPathsLookup
	 * resolves only test paths.
	 */
	private final IMatchingPathsLookup matchingPathsLookup;
	private final IMatchingPathsLookup testMatchingPathsLookup;
	/**
	 * Used only to build the plausibility check that judges candidate file matches.
	 */
	private final TokenElementIndex tokenElementIndex;

	public TestInfoContainerBuilderV1(CoverageInfoRetriever coverageInfoRetriever,
									  IMatchingPathsLookup matchingPathsLookup,
									  IMatchingPathsLookup testMatchingPathsLookup,
									  TokenElementIndex tokenElementIndex) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.matchingPathsLookup = matchingPathsLookup;
		this.testMatchingPathsLookup = testMatchingPathsLookup;
		this.tokenElementIndex = tokenElementIndex;

	}

	@Override
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException {
		for (TestInfo test : testwiseCoverageReport.tests) {
			TestInfoContainer currentTestInfo =
					createTestwiseCoverageInfo(test, coverageInfoRetriever, testMatchingPathsLookup);
			currentTestInfo.setContent(test.content);
			currentTestInfo.setDurationSeconds(test.duration);
			currentTestInfo.setResult(test.result);
			currentTestInfo.setMessage(test.message);
			collectCoverage(test.paths, currentTestInfo.coverageInfo);
		}
	}

	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo)
			throws StorageException {
		// A null path list means the test has only metadata and no coverage.
		if (paths == null) {
			return;
		}
		// One parser instance is reused for every file of this test.
		LineRangeStringParser lineRangeStringParser = new LineRangeStringParser();
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				IntList coveredLines = lineRangeStringParser.parse(file.coveredLines);
				// The plausibility check gets the parsed lines so candidate paths can be judged
				// against them. Files with no accepted match are skipped and their lines are
				// dropped without notice.
				matchingPathsLookup
						.lookupBestPath(pathFromReport,
								new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementIndex, coveredLines))
						.ifPresent(uniformPath -> coverageInfo.addLineCoverage(StringPool.intern(uniformPath),
								coveredLines));
			}
		}
	}

}
