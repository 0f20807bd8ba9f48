package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/** The findings that an external analysis reported for an element. */
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultFindings(List<IndexFinding> data) {
		super(data);
	}
}
