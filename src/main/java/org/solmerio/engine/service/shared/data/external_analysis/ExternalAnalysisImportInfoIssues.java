package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Import info holding issues read from an issue report. Issues are not stored as an analysis result of an element, so
 * this info creates none; the integration stores them as the project's issues instead (see {@link #storeIssues}).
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

	/**
	 * Stores the issues as the project's issues, as the issue tracker synchronizers store them: by ID in the
	 * {@link IssueIndex} (replacing issues with the same ID) and in the {@link IssueHistoryIndex} at the given time.
	 */
	public void storeIssues(SchemaAwareStorageSystem projectStorageSystem, long timestamp) throws StorageException {
		projectStorageSystem.openProjectIndex(IssueIndex.class, null).setIssues(issues);
		PairList<Long, MelnevoIssue> historyEntries = new PairList<>();
		issues.forEach(issue -> historyEntries.add(timestamp, issue));
		projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null).store(historyEntries);
	}
}
