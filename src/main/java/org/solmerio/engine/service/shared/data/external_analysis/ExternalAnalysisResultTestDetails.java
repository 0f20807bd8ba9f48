package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/** The details of a test that an external analysis reported for a test artifact. */
public class ExternalAnalysisResultTestDetails extends ExternalAnalysisResult<TestDetails> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultTestDetails(TestDetails data) {
		super(data);
	}
}
