package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

/** Raw report contents stored as an external analysis result. */
public class ExternalAnalysisResultReport extends ExternalAnalysisResult<List<String>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultReport(List<String> data) {
		super(data);
	}
}
