package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The changes of the metric schema that an external analysis upload made. */
public class ExternalAnalysisResultMetricSchemaChange extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> data) {
		super(data);
	}
}
