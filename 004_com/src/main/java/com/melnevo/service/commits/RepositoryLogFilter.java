package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Class handling filtering of repository log entries.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_TYPES, description = "The commit types for which this service should "
				+ "return commits. If omitted, commits for all types are returned.", methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_ATTRIBUTE, description = "An optional commit attribute to filter " +
				"commits by. Must be one of ECommitType.", methods = EHttpMethod.GET) })
public class RepositoryLogFilter {

	/*package*/ static final String COMMIT_TYPES = "commit-types";

	/*package*/ static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/*package*/ static final String FILTER_USERS_PARAMETER = "users";

	/**
	 * Set of commit revisions (as timestamps) to exclude from the result.
	 */
	private Set<String> filteredRevisions;

	/** Index for {@link ECommitAttribute#HAS_FINDINGS_CHURN} */
	private FindingChurnCountIndex findingChurnCountIndex;

	/** Index for {@link ECommitAttribute#HAS_ALERTS} */
	private CommitAlertIndex commitAlertsIndex;

	/**
	 * The author filters expressed as case-insensitive {@link Pattern}s. Empty if no author filter is set.
	 */
	private List<Pattern> userPatterns;

	/** The users after alias expansion */
	private Set<String> resolvedUsers;

	/**
	 * the commit types that should be returned, by default, all are.
	 */
	private final Set<ECommitType> commitTypes = new HashSet<>();

	/**
	 * the commit attribute after which this service should return commits, by default, all are.
	 */
	private ECommitAttribute commitAttribute = ECommitAttribute.IS_ANY_COMMIT;

	/** Whether the log entries of architecture uploads are removed. */
	private boolean doFilterArchitecturalUploads = false;

	/** Whether commits without alerts are removed (in addition to the commit attribute). */
	private boolean doFilterCommitsWithoutAlerts = false;

	/** Do apply data privacy settings? */
	private boolean doFilterByDataPrivacySettings = false;

	/** Needed for {@link RepositoryLogFileUtils#applyDataPrivacyFilterToLog}. */
	private SchemaAwareStorageSystem storageSystem;

	/** Needed for {@link RepositoryLogFileUtils#applyDataPrivacyFilterToLog}. */
	private ServicePermissions permissions;

	/** Needed for {@link RepositoryLogFileUtils#applyDataPrivacyFilterToLog}. */
	private User user;

	/** Needed for {@link RepositoryLogFileUtils#applyDataPrivacyFilterToLog}. */
	private UserAliasLookup userAliasLookup;

	public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex, UserAliasLookup userAliasLookup) {
		this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(), userAliasLookup);
	}

	/* package */ RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex,
			Set<String> users, UserAliasLookup userAliasLookup) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		userPatterns = CollectionUtils.map(users, userRegex -> Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE));
		this.userAliasLookup = userAliasLookup;
		this.resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());

	}

	/** Read the filtering options from a URL query */
	public void setFilteringOptions(HttpQuery query) throws BadRequestException {
		List<String> commitTypeNames = query.getStringListParameter(COMMIT_TYPES);
		if (commitTypeNames == null) {
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		} else {
			commitTypes.addAll(CollectionUtils.map(commitTypeNames, commitTypName -> EnumUtils
					.valueOfIgnoreCase(ECommitType.class, commitTypName)));
			// remove unmatched names
			commitTypes.removeIf(Objects::isNull);
		}

		String commitAttributeName = query.getStringParameter(COMMIT_ATTRIBUTE);
		if (commitAttributeName != null) {
			commitAttribute = EnumUtils
					.valueOfIgnoreCase(ECommitAttribute.class, commitAttributeName);
			if (commitAttribute == null) {
				throw new BadRequestException("Invalid commit attribute value: " + commitAttributeName);
			}
		}
	}

	/**
	 * Sets the filtering options without a query: all commit types except external analysis commits if those are
	 * filtered; commits without findings churn, architecture uploads and commits without alerts are removed if
	 * requested.
	 */
	public void setFilteringOptions(boolean filterExternalAnalysisCommits, boolean filterCommitsWithoutFindings,
			boolean filterArchitecturalUploads, boolean filterCommitsWithoutAlerts) {
		commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		if (filterExternalAnalysisCommits) {
			commitTypes.remove(ECommitType.EXTERNAL_ANALYSIS);
		}
		if (filterCommitsWithoutFindings) {
			commitAttribute = ECommitAttribute.HAS_FINDINGS_CHURN;
		}
		doFilterArchitecturalUploads = filterArchitecturalUploads;
		doFilterCommitsWithoutAlerts = filterCommitsWithoutAlerts;
	}

	/** Set additional information and settings for applying the data privacy filter */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings,
			SchemaAwareStorageSystem storageSystem, ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Filters the given {@code logEntries} based on the settings given through {@link #setFilteringOptions} and
	 * {@link #setPrivacyRelatedFilteringInfo} (if applicable) and via regex matching of the author
	 */
	public <T extends RepositoryLogEntry> List<T> filter(List<T> logEntries) throws StorageException {
		List<T> relevantEntries = getRelevantLogEntries(logEntries);
		if (doFilterCommitsWithoutAlerts) {
			relevantEntries = getCommitsWithAlerts(relevantEntries);
		}

		if (commitAttribute == null) {
			return relevantEntries;
		}

		switch (commitAttribute) {
		case IS_ANY_COMMIT:
			return relevantEntries;
		case HAS_FINDINGS_CHURN:
			return getCommitsWithFindingsChurn(relevantEntries);
		case HAS_ALERTS:
			return getCommitsWithAlerts(relevantEntries);
		default:
			CCSMAssert.fail("Unknown commit attribute: " + commitAttribute);
			return null;
		}

	}

	/** Removes the commits that are not of the requested types from the given list */
	private <T extends RepositoryLogEntry> void removeCommitsFromUnmatchedTypes(List<T> relevantEntries) {
		relevantEntries.removeIf(logEntry ->
				commitTypes.stream().noneMatch(commitType -> commitType.repositoryLogEntryTest.test(logEntry)));
	}

	/** See {@link #filter} */
	private <T extends RepositoryLogEntry> List<T> getRelevantLogEntries(List<T> logEntries)
			throws StorageException {
		// remove entries that are null. This might still happen even if it should not.
		List<T> result = CollectionUtils.filterNullEntries(logEntries);

		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeCommitsFromUnmatchedTypes(result);
		if (doFilterArchitecturalUploads) {
			result.removeIf(logEntry -> "architecture upload".equals(logEntry.getRepositoryIdentifier()));
		}
		return filterByDataPrivacySettings(result);
	}

	/**
	 * Returns whether the given {@code entry} passes the filter defined by the current settings.
	 */
	/* package */ boolean includeInResults(RepositoryLogEntry entry) throws StorageException {
		return filter(Collections.singletonList(entry)).size() == 1;
	}

	/**
	 * Filters the given {@code logEntries} regarding the {@link #filteredRevisions} and modifies the list by
	 * removing the offending entries.
	 */
	private <T extends RepositoryLogEntry> void removeFilteredRevisions(List<T> logEntries) {
		if (logEntries.isEmpty()) {
			// nothing to filter
			return;
		}

		logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.getTimestamp())));
	}

	/**
	 * Filters the given {@code logEntries} regarding the filter value declared using
	 * {@link #FILTER_USERS_PARAMETER} and modifies the list by removing the offending entries.
	 */
	private <T extends RepositoryLogEntry> void removeLogEntriesOfUnmatchedAuthors(List<T> logEntries) {
		if (resolvedUsers.isEmpty() && userPatterns.isEmpty()) {
			// no filters set
			return;
		}

		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();
			if (resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
				return false;
			}
			return this.userPatterns.stream().noneMatch(userPattern -> userPattern.matcher(author).find());
		});
	}

	/**
	 * Filters the given {@code logEntries} regarding the data privacy settings
	 */
	private <T extends RepositoryLogEntry> List<T> filterByDataPrivacySettings(List<T> logEntries)
			throws StorageException {
		if (doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
			return RepositoryLogFileUtils
					.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user, userAliasLookup);
		}
		return logEntries;
	}

	/**
	 * Filters the given {@code logEntries} to only return commits that have findings churn.
	 */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithFindingsChurn(List<T> logEntries)
			throws StorageException {

		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			FindingChurnCount findingChurnCount = findingChurnCounts.get(i);
			if (findingChurnCount != null && findingChurnCount.hasFindingsChurn()) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}

	/**
	 * Filters the given {@code logEntries} to only return commits that have commit alerts.
	 */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithAlerts(List<T> logEntries)
			throws StorageException {

		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}
}
