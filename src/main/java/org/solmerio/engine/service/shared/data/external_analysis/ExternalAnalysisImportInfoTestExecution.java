package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** Import info holding the execution of a test. */
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The imported data. */
	private final TestExecution data;

	/** Constructor. */
	public ExternalAnalysisImportInfoTestExecution(String uniformPath, TestExecution data) {
		super(uniformPath);
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public TestExecution getData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		return new ExternalAnalysisResultTestExecution(data);
	}
}
