package org.solmerio.engine.index.shared;

import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The types of commits in the repository log. */
@ExportToJavaScript
public enum ECommitType {

	/** A commit of code to a repository. */
	CODE_COMMIT(entry -> !ECommitType.isExternalAnalysisEntry(entry)),

	/** A commit created by an upload of external analysis results. */
	EXTERNAL_ANALYSIS(ECommitType::isExternalAnalysisEntry);

	/** The repository identifier of the log entries of external analysis uploads. */
	private static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Tests whether a repository log entry is of this type. */
	public final Predicate<RepositoryLogEntry> repositoryLogEntryTest;

	/** Constructor. */
	ECommitType(Predicate<RepositoryLogEntry> repositoryLogEntryTest) {
		this.repositoryLogEntryTest = repositoryLogEntryTest;
	}

	/** Returns whether the entry stems from an upload of external analysis results. */
	private static boolean isExternalAnalysisEntry(RepositoryLogEntry entry) {
		return EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER.equals(entry.getRepositoryIdentifier());
	}
}
