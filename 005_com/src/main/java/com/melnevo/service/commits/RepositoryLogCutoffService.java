/*
 * Answers a project-scoped web request for repository log entries on either side of a cutoff
 * timestamp, narrowed by optional query parameters. checkPreconditionsAndPermissions runs first
 * and stores every parameter in fields. createFilter and getRepositoryLogFilter later read those
 * fields to build a RepositoryLogFilter over the analysis-progress, finding-churn and commit-alert
 * indexes, wrapping it in a BranchFilter when branches are followed. postProcess then swaps each
 * returned entry's commit for the parented descriptor from the commit descriptor index.
 */
package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.base.CommitAssociationIndexUtils;
import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.CommitAssociationIndexQueryServiceBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service returning the entries of the {@link RepositoryLogIndex} that are
 * older or newer than a cutoff timestamp.
 */
@ASolmeRioService(id = "repository-log-cutoff", type = ESolmeRioServiceType.WEB_UI, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries that are older or newer than a specified timestamp.")
@ASolmeRioServiceParameterDocs({
		// This parameter's name is written as a literal here and again in
		// checkPreconditionsAndPermissions rather than through a constant, so renaming it means
		// changing both places.
		@ASolmeRioServiceParameterDoc(name = "privacy-aware", description = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. This defaults to false.", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.BRANCHES_PARAMETER_NAME, description = "List of branches that should be considered when retrieving the commits. Defaults to at least the current branch.", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER, description = "Boolean option defining whether to filter commits without findings churn", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_EXTERNAL_ANALYSIS_COMMITS, description = "Boolean option defining whether to filter external analysis commits", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_ARCHITECTURAL_UPLOADS, description = "Boolean option defining whether to filter architectural uploads", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_USERS_PARAMETER, description = "Boolean option defining user names or regex whose commits to show", methods = {
				EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogCutoffService.FILTER_COMMITS_WITHOUT_ALERTS, description = "Boolean option defining whether to filter commits without alerts", methods = {
				EHttpMethod.GET }, required = false) })
public class RepositoryLogCutoffService
		extends CommitAssociationIndexQueryServiceBase<RepositoryLogEntry> {

	/** Name for parameter to filter commits without findings */
	protected static final String FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER = "filter-commits-without-findings";

	/** Name for parameter to filter external analysis commits */
	protected static final String FILTER_EXTERNAL_ANALYSIS_COMMITS = "filter-external-analysis-commits";

	/** Name for parameter to filter architectural commits */
	protected static final String FILTER_ARCHITECTURAL_UPLOADS = "filter-architectural-uploads";

	/** Name for parameter to filter commits without alerts */
	protected static final String FILTER_COMMITS_WITHOUT_ALERTS = "filter-commits-without-alerts";

	/** Name for parameter to filter users */
	protected static final String FILTER_USERS_PARAMETER = "users";

	/** Name for parameter to include branches **/
	protected static final String BRANCHES_PARAMETER_NAME = "branches";

	/** Filtered users */
	private final Set<String> users = new HashSet<>();

	// Built per request in checkPreconditionsAndPermissions from the global storage system and
	// handed to the filter, which uses it to resolve author names and aliases.
	private UserAliasLookup aliasLookup;

	/**
	 * Whether to filter the commits based on the user's roles and the current
	 * authorization settings.
	 */
	private boolean privacyAware = false;

	/** Whether to filter commits without findings churn */
	private boolean filterCommitsWithoutFindings = false;

	/** Whether to filter external analysis commits */
	private boolean filterExternalAnalysisCommits = false;

	/** Whether to filter architectural commits */
	private boolean filterArchitecturalUploads = false;

	/**
	 * Whether to filter commits without alerts
	 */
	private boolean filterCommitsWithoutAlerts = false;

	/**
	 * The branches explicitly requested by the user. If the optional is not
	 * present or the list is empty, only the current branch is considered.
	 */
	private Optional<List<String>> branches;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException {
		// The read permission is checked before any parameter is parsed or storage is touched, so
		// an unauthorized request fails early.
		getPermissions().checkReadCurrentProject();
		// The users value is split on commas without trimming, so "alice,bo.*" gives two entries,
		// while "a, b" keeps the leading space in " b". The filter treats each entry both as a
		// name to resolve and as a case-insensitive regex.
		String usersString = query.getStringParameter(FILTER_USERS_PARAMETER);
		if (usersString != null) {
			this.users.addAll(Arrays.asList(usersString.split(",")));
		}
		// Created before createFilter runs, because getRepositoryLogFilter passes this lookup into
		// the filter.
		aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		privacyAware = query.getBooleanParameter("privacy-aware");
		filterCommitsWithoutFindings = query
				.getBooleanParameter(FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER);
		filterExternalAnalysisCommits = query
				.getBooleanParameter(FILTER_EXTERNAL_ANALYSIS_COMMITS);
		filterArchitecturalUploads = query
				.getBooleanParameter(FILTER_ARCHITECTURAL_UPLOADS);
		filterCommitsWithoutAlerts = query
				.getBooleanParameter(FILTER_COMMITS_WITHOUT_ALERTS);
		// Stays empty when the request carries no branches parameter; createFilter then considers
		// only the branch it is given.
		branches = Optional
				.ofNullable(query.getStringListParameter(BRANCHES_PARAMETER_NAME));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected RepositoryLogIndex getIndex() throws StorageException {
		return openProjectIndex(RepositoryLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected ICommitFilter<RepositoryLogEntry> createFilter(
			CommitAssociationIndexUtils.EBranchFollowMode followMode,
			String branch) throws StorageException {
		// Collects the commit timestamp of each entry in the analysis progress index as a decimal
		// string, for example 12345 becomes "12345". The filter drops any log entry whose
		// timestamp string is in this set.
		Set<String> filteredRevisions = new HashSet<>();
		ProjectAnalysisProgressIndex analysisProgressIndex = openProjectIndex(
				ProjectAnalysisProgressIndex.class, null);
		for (RevisionAnalysisProgress progress : analysisProgressIndex
				.getProgress()) {
			filteredRevisions
					.add(Long.toString(progress.getCommit().getTimestamp()));
		}

		// The repository log filter is built first so that, in branch mode, it becomes the inner
		// filter of the BranchFilter below.
		ICommitFilter<RepositoryLogEntry> filter = getRepositoryLogFilter(
				filteredRevisions);

		// Only BRANCH follow mode adds the branch restriction; in every other mode the repository
		// log filter is returned unwrapped.
		if (followMode == CommitAssociationIndexUtils.EBranchFollowMode.BRANCH) {
			// The set always holds the given branch, and the requested branches are added to it.
			// Because it is a hash set, a requested branch equal to the current one is counted
			// once.
			Set<String> branchesToConsider = CollectionUtils.asHashSet(branch);
			branches.ifPresent(branchesToConsider::addAll);
			filter = new BranchFilter<>(branchesToConsider, filter,
					openCommitDescriptorIndex());
		}

		return filter;
	}

	/**
	 * Creates repository log filter
	 */
	private ICommitFilter<RepositoryLogEntry> getRepositoryLogFilter(
			Set<String> filteredRevisions) throws StorageException {

		// Both indexes are opened here so the filter can look up per-commit churn and alert counts
		// when those options are enabled.
		FindingChurnCountIndex findingChurnCountIndex = openProjectIndex(
				FindingChurnCountIndex.class, null);

		CommitAlertIndex commitAlertsIndex = openProjectIndex(
				CommitAlertIndex.class, null);

		RepositoryLogFilter repositoryLogFilter = new RepositoryLogFilter(
				filteredRevisions, findingChurnCountIndex, commitAlertsIndex,
				users, aliasLookup);

		// The boolean flags parsed from the query are passed in this order: external analysis,
		// without findings, architectural uploads, without alerts. Swapping two flags silently
		// changes which option is applied.
		repositoryLogFilter.setFilteringOptions(filterExternalAnalysisCommits,
				filterCommitsWithoutFindings, filterArchitecturalUploads,
				filterCommitsWithoutAlerts);

		// The storage system, permissions and current user are always handed over, but the filter
		// only uses them when privacyAware is true.
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(privacyAware,
				getGlobalStorageSystem(), getPermissions(), getUser());

		// The entries are copied into a fresh ArrayList before being handed to the filter, so the
		// filter receives a list of its own rather than the caller's list.
		return entries -> repositoryLogFilter.filter(new ArrayList<>(entries));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<? extends RepositoryLogEntry> postProcess(
			List<? extends RepositoryLogEntry> results)
					throws StorageException {
		// Collects the commits in result order so each looked-up descriptor can be matched back to
		// its entry by position.
		List<CommitDescriptor> commits = CollectionUtils.map(results,
				RepositoryLogEntry::getCommit);
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(
				CommitDescriptorIndex.class, null);
		// The loop below assumes this list lines up index for index with commits and has the same
		// size as results.
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex
				.getCommits(commits);
		for (int i = 0; i < results.size(); i++) {
			// A null at position i means no parented descriptor was found for that commit, so
			// entry i keeps its original commit instead of being set to null.
			if (parentedCommits.get(i) != null) {
				results.get(i).setCommit(parentedCommits.get(i));
			}
		}
		// The same list is returned, with its entries changed in place rather than copied.
		return results;
	}
}
