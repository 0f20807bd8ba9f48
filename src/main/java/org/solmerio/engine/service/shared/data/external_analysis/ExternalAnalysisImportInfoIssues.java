package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Import info holding issues read from an issue report. Issues are not stored as an analysis result of an element, so
 * this info creates none.
 */
public class ExternalAnalysisImportInfoIssues extends ExternalAnalysisImportInfo<List<MelnevoIssue>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The issues. */
	private final ArrayList<MelnevoIssue> issues;

	/** Constructor. */
	public ExternalAnalysisImportInfoIssues(String uniformPath, List<MelnevoIssue> issues) {
		super(uniformPath);
		this.issues = new ArrayList<>(issues);
	}

	/** {@inheritDoc} */
	@Override
	public List<MelnevoIssue> getData() {
		return issues;
	}
}
