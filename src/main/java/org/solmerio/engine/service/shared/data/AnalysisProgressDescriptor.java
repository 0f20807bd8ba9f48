package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The analysis progress of a commit together with the repository log entry of the commit. */
@ExportToJavaScript
public class AnalysisProgressDescriptor {

	/** The analysis progress. */
	public final RevisionAnalysisProgress progress;

	/** The repository log entry of the analyzed commit. */
	public final RepositoryLogEntry logEntry;

	/** Constructor. */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress progress, RepositoryLogEntry logEntry) {
		this.progress = progress;
		this.logEntry = logEntry;
	}
}
