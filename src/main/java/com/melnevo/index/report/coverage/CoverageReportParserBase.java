package com.melnevo.index.report.coverage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

/**
 * Base class for parsers of coverage reports. A subclass writes the coverage it reads into the
 * containers of a {@link CoverageInfoRetriever}: line coverage per file (as named in the report)
 * and coverage per test. These become the import infos: line coverage by resolved uniform path
 * (files that cannot be resolved are left out), and for each test its coverage and its execution, both under the
 * test's uniform path.
 */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/** The line coverage read, by the file path given in the report. */
	private final Map<String, LineCoverageInfo> lineCoverageByReportPath = new LinkedHashMap<>();

	/** The coverage of the tests read, in report order. */
	private final List<TestInfoContainer> testInfos = new ArrayList<>();

	/** The retriever handed to {@link #parseCoverageReport(String, CoverageInfoRetriever)}. */
	private final CoverageInfoRetriever retriever = new CoverageInfoRetriever() {

		/** {@inheritDoc} */
		@Override
		public LineCoverageInfo getOrCreateLineCoverageInfo(String uniformPath) {
			return lineCoverageByReportPath.computeIfAbsent(uniformPath, path -> new LineCoverageInfo());
		}

		/** {@inheritDoc} */
		@Override
		public TestInfoContainer createTestwiseCoverageInfo(String testId) {
			TestInfoContainer testInfo = new TestInfoContainer(testId);
			testInfos.add(testInfo);
			return testInfo;
		}
	};

	/** Reads the coverage of the report into the containers of the retriever. */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		lineCoverageByReportPath.clear();
		testInfos.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		parseCoverageReport(report, retriever);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		Map<String, LineCoverageInfo> lineCoverageByUniformPath = new LinkedHashMap<>();
		for (Map.Entry<String, LineCoverageInfo> entry : lineCoverageByReportPath.entrySet()) {
			Optional<String> uniformPath = resolvePath(entry.getKey());
			if (uniformPath.isEmpty()) {
				getLogger().warn("Ignoring coverage of " + entry.getKey() + ": no such file in the repository");
				continue;
			}
			LineCoverageInfo existing = lineCoverageByUniformPath.putIfAbsent(uniformPath.get(), entry.getValue());
			if (existing != null) {
				existing.merge(entry.getValue());
			}
		}
		lineCoverageByUniformPath
				.forEach((uniformPath, coverage) -> infos.addInfo(new ExternalAnalysisImportInfoLineCoverage(uniformPath,
						coverage)));

		for (TestInfoContainer testInfo : testInfos) {
			// Both are stored under the test's own path (below the root of tests), as test artifacts.
			TestExecution execution = createTestExecution(testInfo);
			String testPath = execution.toUniformPath().toString();
			infos.addInfo(new ExternalAnalysisImportInfoMultiFileRangeCoverage(testPath, testInfo.coverageInfo));
			infos.addInfo(new ExternalAnalysisImportInfoTestExecution(testPath, execution));
		}
		return infos;
	}

	/** Creates the execution of the test from its container. */
	private static TestExecution createTestExecution(TestInfoContainer testInfo) {
		TestExecution.Builder builder = TestExecution.Builder
				.fromPath(RelativeUniformPath.of(
						StringUtils.splitWithEscapeCharacter(testInfo.getUniformPath().replaceFirst("^/+", ""), "/")))
				.setFailureMessage(testInfo.getMessage()).setContent(testInfo.getContent());
		if (testInfo.getDurationSeconds() != null) {
			builder.setDurationInSeconds(testInfo.getDurationSeconds());
		}
		if (testInfo.getResult() != null) {
			builder.setResult(testInfo.getResult());
		}
		// The source path of the test, given with the execution, locates its implementation.
		if (testInfo.getSourcePath() != null) {
			builder.setTestLocations(List.of(testInfo.getSourcePath()));
		}
		return builder.build();
	}
}
