/*
 * Returns the repository log entries for the relevant commits of a range and uniform path,
 * together with the finding churn counts of the entries that pass a filter. The processQuery
 * method picks the commits and hands them to a public static method that takes permissions, user
 * and storage systems as arguments, so it needs no service instance. That method resolves
 * log-entry users through alias lookup, then filters by query parameters and by privacy rules for
 * the calling user. It sorts the result and fetches churn counts only for the commits that remain,
 * so both lists cover the same commits.
 */
package com.melnevo.service.findings;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the repository churn for a given time window.
 */
@ASolmeRioService(id = "repository-churn", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service for obtaining the repository churn for a time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryChurn", description = "" +
		"Returns a {@link RepositoryChurn} object for the given time range and uniform path. ")
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class RepositoryChurnService extends DeltaAnalysisServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor startCommit,
								  CommitDescriptor endCommit, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException {
		List<CommitDescriptor> relevantCommits = getRelevantCommits(startCommit, endCommit, uniformPath);

		// Passes this service's own permissions, user and both storage systems into the static
		// method.
		return getRepositoryLogEntriesForCommits(query, relevantCommits, getPermissions(), getUser(),
				getProjectStorageSystem(), getGlobalStorageSystem());
	}

	/**
	 * Retrieves a list of {@link UserResolvedRepositoryLogEntry} for a given list of {@link CommitDescriptor}s and
	 * applies a {@link RepositoryLogFilter}. The filter is defined by service parameters in the given
	 * {@link HttpQuery} and by the user.
	 */
	public static RepositoryChurn getRepositoryLogEntriesForCommits(HttpQuery query, List<CommitDescriptor> relevantCommits,
																	ServicePermissions servicePermissions, User user,
																	SchemaAwareStorageSystem projectStorageSystem,
																	SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		RepositoryLogIndex index = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		CommitAlertIndex commitAlertsIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);

		// This index is used twice: the filter receives it, and the final churn counts are read
		// from it.
		FindingChurnCountIndex findingChurnCountIndex = projectStorageSystem.openProjectIndex(FindingChurnCountIndex.class, null);

		// A single alias lookup is shared by user resolution and the filter, so both map user
		// aliases the same way.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		List<UserResolvedRepositoryLogEntry> logEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(index.getEntries(relevantCommits), userAliasLookup);

		RepositoryLogFilter filter = new RepositoryLogFilter(findingChurnCountIndex, commitAlertsIndex, userAliasLookup);

		// Filter by query parameters
		filter.setFilteringOptions(query);

		// Apply additional user-based filtering
		filter.setPrivacyRelatedFilteringInfo(true, globalStorageSystem, servicePermissions, user);

		// The query-based options and then the privacy rules for the user have already been set,
		// so both apply in this one call.
		List<UserResolvedRepositoryLogEntry> filteredLogEntries = filter.filter(logEntries);
		// Sorts in place by the entries' natural order, so the list returned by the filter must be
		// modifiable.
		Collections.sort(filteredLogEntries);

		// Takes the commits from the filtered, sorted entries, so commits removed by the filter
		// get no churn count and the counts are requested in the entries' order.
		List<CommitDescriptor> filteredCommits = CollectionUtils.map(filteredLogEntries, CommitAssociatedObjectBase::getCommit);
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(filteredCommits);

		return new RepositoryChurn(filteredLogEntries, findingChurnCounts);
	}

	/**
	 * Contains the repository churn in two lists.
	 */
	public static class RepositoryChurn {
		/** The list of all the repository log entries. */
		public final ArrayList<UserResolvedRepositoryLogEntry> logEntries;

		/** The list of all the repository churn counts. */
		public final ArrayList<FindingChurnCount> findingChurns;

		/** Constructs the object and copies the given collections into new {@link ArrayList}s. */
		public RepositoryChurn(Collection<UserResolvedRepositoryLogEntry> logEntries,
							   List<FindingChurnCount> findingChurns) {
			// The fields are final, but the ArrayLists they hold stay modifiable by anyone who
			// reads them.
			this.logEntries = new ArrayList<>(logEntries);
			this.findingChurns = new ArrayList<>(findingChurns);
		}
	}
}
