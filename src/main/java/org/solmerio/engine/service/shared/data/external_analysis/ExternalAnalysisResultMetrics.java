package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/** The metric values (by metric name) that an external analysis reported for an element. */
public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultMetrics(PairList<String, Serializable> data) {
		super(data);
	}
}
