package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** The probe coverage that an external analysis reported for a file. */
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo data) {
		super(data);
	}
}
