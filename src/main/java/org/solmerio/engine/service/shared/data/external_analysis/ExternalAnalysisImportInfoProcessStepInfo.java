package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** Import info holding the process step info of a process artifact. */
public class ExternalAnalysisImportInfoProcessStepInfo extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The imported data. */
	private final ExternalProcessStepInfo data;

	/** Constructor. */
	public ExternalAnalysisImportInfoProcessStepInfo(String uniformPath, ExternalProcessStepInfo data) {
		super(uniformPath);
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalProcessStepInfo getData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(data);
	}
}
