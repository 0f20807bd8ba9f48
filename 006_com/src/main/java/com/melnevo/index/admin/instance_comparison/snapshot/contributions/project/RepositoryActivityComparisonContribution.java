/*
 * Holds a project's repository log entries and renders each entry as one multi-line text block.
 * The blocks are keyed by the entry's position in the list, so two instances' logs are compared
 * commit by commit, in order.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Contains the repository activity of a project to compare it across Melnevo instances.
 */
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private final List<RepositoryLogEntry> repositoryLogEntries;

	/** Constructor */
	public RepositoryActivityComparisonContribution(String contributor, String project,
			List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// The entries are copied into a new list, so later changes to the caller's list do not
		// change this contribution.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> result = new HashMap<>();
		for (int i = 0; i < repositoryLogEntries.size(); i++) {
			// Keys run "Commit 0", "Commit 1" and so on by list position. If one instance has an
			// extra entry at the front, each later key pairs up different commits.
			result.put("Commit " + i, formatLogEntry(repositoryLogEntries.get(i)));
		}
		return result;
	}

	/**
	 * Each of the seven fields goes on its own line ending in a newline, so any difference in one
	 * field changes the whole string for that commit.
	 */
	private static String formatLogEntry(RepositoryLogEntry log) {
		StringBuilder sb = new StringBuilder();
		sb.append("Revision: ").append(log.getRevision()).append("\n");
		sb.append("Commit: ").append(log.getCommit()).append("\n");
		sb.append("Author: ").append(log.getAuthor()).append("\n");
		sb.append("Message: ").append(log.getMessage()).append("\n");
		sb.append("Added: ").append(log.getNumAddedFiles()).append("\n");
		sb.append("Changed: ").append(log.getNumChangedFiles()).append("\n");
		sb.append("Deleted: ").append(log.getNumDeletedFiles()).append("\n");
		return sb.toString();
	}
}
