package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** Coverage over several files (e.g. of a single test) that an external analysis reported. */
public class ExternalAnalysisResultMultiFileRangeCoverage extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo data) {
		super(data);
	}
}
