package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** The process step info that an external analysis reported for a process artifact. */
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo data) {
		super(data);
	}
}
