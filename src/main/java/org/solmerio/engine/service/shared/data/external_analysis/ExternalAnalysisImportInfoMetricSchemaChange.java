package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** Import info holding the changes of the metric schema of an upload. */
public class ExternalAnalysisImportInfoMetricSchemaChange extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The imported data. */
	private final List<MetricSchemaChangeEntry> data;

	/** Constructor. */
	public ExternalAnalysisImportInfoMetricSchemaChange(String uniformPath, List<MetricSchemaChangeEntry> data) {
		super(uniformPath);
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		return new ExternalAnalysisResultMetricSchemaChange(data);
	}
}
