package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** Import info holding coverage over several files, e.g. the coverage of a single test. */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The coverage. */
	private final MultiFileRangeCoverageInfo coverage;

	/** Constructor. */
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(String uniformPath, MultiFileRangeCoverageInfo coverage) {
		super(uniformPath);
		this.coverage = coverage;
	}

	/** {@inheritDoc} */
	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverage;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverage);
	}

	/** Returns the line coverage of every covered file (its covered lines fully covered), by the file's uniform path. */
	public Map<String, LineCoverageInfo> convertToLineCoverageInfos() {
		Map<String, LineCoverageInfo> coverageByPath = new HashMap<>();
		for (String uniformPath : coverage.getUniformPaths()) {
			LineCoverageInfo lineCoverage = new LineCoverageInfo();
			for (int line : coverage.getCoveredLines(uniformPath)) {
				lineCoverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
			}
			coverageByPath.put(uniformPath, lineCoverage);
		}
		return coverageByPath;
	}
}
