package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** The line coverage that an external analysis reported for a file. */
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultLineCoverage(LineCoverageInfo data) {
		super(data);
	}

	/**
	 * Returns a new result with the coverage of this and the other result merged (the better coverage of each line and
	 * the later timestamp). Neither result is changed.
	 */
	public ExternalAnalysisResultLineCoverage mergeCoverage(ExternalAnalysisResultLineCoverage other) {
		LineCoverageInfo merged = new LineCoverageInfo(getData().getTimestamp());
		merged.merge(getData());
		merged.merge(other.getData());
		return new ExternalAnalysisResultLineCoverage(merged);
	}
}
