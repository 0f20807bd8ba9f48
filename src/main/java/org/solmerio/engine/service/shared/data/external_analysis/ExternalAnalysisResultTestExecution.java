package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/** The test execution that an external analysis reported for a test artifact. */
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultTestExecution(TestExecution data) {
		super(data);
	}
}
