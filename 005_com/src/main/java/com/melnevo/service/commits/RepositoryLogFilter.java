package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Filter repository log entries based on:
 * <ul>
 * <li>revision: entries whose timestamp is among the filtered revisions are
 * removed;</li>
 * <li>user: the repository log entries are filtered by the list of users
 * requested</li>
 * <li>privacy settings: the repository log entries are filtered by the specific
 * permissions the client has for the specific project</li>
 * </ul>
 */
public class RepositoryLogFilter implements ICommitFilter<RepositoryLogEntry> {
	/** Set of filtered revisions */
	private Set<String> filteredRevisions;
	/** Set of users */
	private final Set<String> users;
	/** Set of resolved users */
	private final Set<String> resolvedUsers;
	/** Used to lookup user names */
	private UserAliasLookup aliasLookup;
	/** Filtering option to filter commits by architectural uploads */
	private boolean doFilterByArchitecturalUploads = false;
	/** Filtering option to filter out commits without findings */
	private boolean doFilterCommitsWithoutFindings = false;
	/** Filtering option to filter by external analysis commits */
	private boolean doFilterExternalAnalysisCommits = false;
	/** Filter commits without alerts */
	private boolean doFilterCommitsWithoutAlerts = false;
	/** Filtering option - Filter commits by privacy settings */
	private boolean doFilterByDataPrivacySettings = false;
	/** Findings churn index */
	private FindingChurnCountIndex findingChurnCountIndex;
	/** Commit alerts index */
	private CommitAlertIndex commitAlertsIndex;
	/** Storage system for privacy settings filtering */
	private SchemaAwareStorageSystem storageSystem;
	/** Service permissions for privacy settings filtering */
	private ServicePermissions permissions;
	/** User object for privacy settings filtering */
	private User user;

	public RepositoryLogFilter(Set<String> filteredRevisions,
			FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex, UserAliasLookup aliasLookup,
			Set<String> users) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		this.aliasLookup = aliasLookup;
		this.users = users;
		resolvedUsers = this.users.stream().map(
				username -> aliasLookup.resolveAliasToFullName(username))
				.collect(Collectors.toSet());
	}

	/**
	 * Set filtering options of external analysis commits, commits without
	 * findings, architectural uploads and commits without alerts
	 */
	public void setFilteringOptions(boolean filterExternalAnalysisCommits,
			boolean filterCommitsWithoutFindings,
			boolean filterByArchitectureUploads,
			boolean filterCommitsWithoutAlerts) {
		doFilterExternalAnalysisCommits = filterExternalAnalysisCommits;
		doFilterCommitsWithoutFindings = filterCommitsWithoutFindings;
		doFilterByArchitecturalUploads = filterByArchitectureUploads;
		doFilterCommitsWithoutAlerts = filterCommitsWithoutAlerts;
	}

	/** Set info related to the privacy settings filtering */
	public void setPrivacyRelatedFilteringInfo(
			boolean filterByDataPrivacySettings,
			SchemaAwareStorageSystem storageSystem,
			ServicePermissions permissions, User user) {
		doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends RepositoryLogEntry> filter(
			List<? extends RepositoryLogEntry> logEntries)
					throws StorageException {
		List<RepositoryLogEntry> filtered = new ArrayList<>();
		for (RepositoryLogEntry entry : logEntries) {
			if (filterByRevision(entry) && filterByAuthor(entry)
					&& filterExternalAnalysisCommits(entry)
					&& filterByArchitectureUploads(entry)
					&& filterCommitsWithFindingsChurn(entry)
					&& filterCommitsWithAlerts(entry)
					&& filterByDataPrivacySettings(entry)) {
				filtered.add(entry);
			}
		}
		return filtered;
	}

	/** Filter by revision */
	private boolean filterByRevision(RepositoryLogEntry logEntry) {
		return !(filteredRevisions
				.contains(Long.toString(logEntry.getTimestamp())));
	}

	/** Filter by author */
	private boolean filterByAuthor(RepositoryLogEntry logEntry) {
		if (users.isEmpty()) {
			return true;
		}
		String author = logEntry.getAuthor();

		if (resolvedUsers
				.contains(aliasLookup.resolveAliasToFullName(author))) {
			return true;
		}

		for (String userRegex : users) {
			Pattern r = Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE);
			Matcher m = r.matcher(author);
			if (m.find()) {
				return true;
			}
		}

		return false;
	}

	/** Filter external analysis commits */
	private boolean filterExternalAnalysisCommits(RepositoryLogEntry logEntry) {
		if (!doFilterExternalAnalysisCommits) {
			return true;
		}
		return !logEntry.getRepositoryIdentifier().equals("external analysis");
	}

	/** Filter uploaded architectural snapshots */
	private boolean filterByArchitectureUploads(RepositoryLogEntry logEntry) {
		if (!doFilterByArchitecturalUploads) {
			return true;
		}
		return !logEntry.getRepositoryIdentifier()
				.equals("architecture upload");
	}

	/** Filter commits by privacy settings */
	private boolean filterByDataPrivacySettings(RepositoryLogEntry logEntry)
			throws StorageException {
		if (!doFilterByDataPrivacySettings) {
			return true;
		}
		List<? extends RepositoryLogEntry> commitPrivacyFiltered = RepositoryLogFileUtils
				.applyDataPrivacyFilterToLog(Arrays.asList(logEntry),
						storageSystem, permissions, user, aliasLookup);
		return commitPrivacyFiltered.size() > 0;
	}

	/** Filter commits without findings churn */
	private boolean filterCommitsWithFindingsChurn(
			RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterCommitsWithoutFindings) {
			return true;
		}
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex
				.getEntries(commits);
		return (findingChurnCounts.size() > 0
				&& findingChurnCounts.get(0) != null
				&& findingChurnCounts.get(0).hasFindingsChurn());
	}

	/** Filter commits without alerts */
	private boolean filterCommitsWithAlerts(RepositoryLogEntry logEntry)
			throws StorageException {
		if (!doFilterCommitsWithoutAlerts) {
			return true;
		}
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<CommitAlerts> commitAlerts = commitAlertsIndex
				.getEntries(commits);
		return (commitAlerts.size() > 0 && commitAlerts.get(0) != null
				&& commitAlerts.get(0).getAlertCount() > 0);
	}
}
