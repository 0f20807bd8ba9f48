package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

/** The dependency info that an external analysis reported for an element. */
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo data) {
		super(data);
	}
}
