package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Import info holding the line coverage of a file. */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The line coverage. */
	private final LineCoverageInfo coverage;

	/** Constructor. */
	public ExternalAnalysisImportInfoLineCoverage(String uniformPath, LineCoverageInfo coverage) {
		super(uniformPath);
		this.coverage = coverage;
	}

	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return coverage;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		return new ExternalAnalysisResultLineCoverage(coverage);
	}
}
