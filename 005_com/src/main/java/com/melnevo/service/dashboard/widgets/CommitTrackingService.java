/*
 * Builds the data for a commit chart of one project path. It loads the repository log entries
 * between the start and end commits and keeps only those whose commits touched the path's source
 * paths. It then groups them by resolved author name, drops authors below a minimum commit count
 * and sorts the authors in the requested order. processQuery runs these private steps in that
 * fixed order, each taking the previous step's result; the author map built by mapCommitsToAuthors
 * is then changed in place by filterAuthors. The result is a CommitData with the earliest and
 * latest timestamps of all kept commits and the sorted authors, or a serialized empty array when
 * no author remains.
 */
package com.melnevo.service.dashboard.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitAuthorSortingOrder;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Collects all commits done by specific authors of a given path and returns
 * them grouped by author.
 */
@ASolmeRioService(id = CommitTrackingService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Collects all commits done by specific users")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RepositoryLogEntry>>", description = "Returns a map with all commiting users as keys and their commits as corresponding list")
@ASolmeRioServiceParameterDocs({
		// The default of 0 named in this description matches the default that processQuery passes
		// when reading the commits parameter.
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.PATH_PARAMETER, description = "the path which should be tracked", required = true),
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.COMMITS_PARAMETER, description = "the minimal number of commits, an author needs to be included. Defaults to "
				+ 0 + ".", required = false),
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.ORDER_PARAMETER, description = "the order, how the authors should be sorted. Defaults to sorting by Time. Accepts values of "
				+ "ECommitAuthorSortingOrder.", required = false) })
public class CommitTrackingService extends TimeRangeResourceServiceBase {

	/** The path of the source code. */
	public static final String PATH_PARAMETER = "path";
	/** The commit parameter. */
	public static final String COMMITS_PARAMETER = "commits";
	/** The order parameter. */
	public static final String ORDER_PARAMETER = "order";
	/** The unique service id. */
	public static final String SERVICE_NAME = "commit-chart";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// requireParameter rejects a request without a path before any index is opened, so later
		// steps can rely on a path value.
		query.requireParameter(PATH_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		// A minimum of 0 keeps every author, because each author list created in
		// mapCommitsToAuthors holds at least one entry.
		int numberOfCommits = query.getIntParameter(COMMITS_PARAMETER, 0);
		String sortingOrder = query.getStringParameter(ORDER_PARAMETER,
				ECommitAuthorSortingOrder.TIME.name());

		// The path is widened to its architecture-free source paths for the same history option,
		// and the result is copied into a new list for filterPaths.
		List<String> allPaths = new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path,
				getProjectStorageSystem(), historyAccessOption));

		// Steps run in order: load commits in the time range, keep those touching the paths, group
		// by author, then drop authors below the minimum.
		List<RepositoryLogEntry> repositoryEntries = retrieveCommits(start, end);
		List<RepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);
		LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = mapCommitsToAuthors(
				repositoryEntriesInPaths);
		LinkedHashMap<String, List<RepositoryLogEntry>> filteredEntries = filterAuthors(numberOfCommits,
				commitsByAuthors);

		// With no author left there are no timestamps to summarise, so an empty array is returned
		// instead of a CommitData.
		if (filteredEntries.isEmpty()) {
			int[] emptyArray = new int[0];
			return serializeObjectToHttp(emptyArray, query);
		}

		// Every remaining list is non-empty here, so the minimum and maximum are real commit
		// timestamps and not the empty-statistics defaults.
		LongSummaryStatistics timestampData = filteredEntries.values().stream().flatMap(Collection::stream)
				.mapToLong(CommitAssociatedObjectBase::getTimestamp).summaryStatistics();
		List<AuthorCommits> sortedEntries = sortAndTransformAuthors(filteredEntries, sortingOrder);

		return new CommitData(timestampData.getMin(), timestampData.getMax(), sortedEntries);
	}

	/**
	 * Retrieves all commits from a given start date to a specific branch.
	 */
	private List<RepositoryLogEntry> retrieveCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException, BadRequestException {
		// The commit index is opened without a history option, and the search for the first commit
		// passes end and start's timestamp.
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<CommitDescriptor> firstCommit = commitIndex.getFirstActualCommitBefore(end, start.getTimestamp());

		// An empty result means there is nothing to chart, and the caller gets a bad-request error
		// naming the branch and the two timestamps.
		if (!firstCommit.isPresent()) {
			throw new BadRequestException("Could not find any commit on branch " + end.getBranchName()
					+ " in the timespan " + start.getTimestamp() + " - " + end.getTimestamp());
		}

		// The history starts at the commit that was found, and start's timestamp is passed as the
		// second argument.
		List<CommitDescriptor> commitHistory = commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(),
				start.getTimestamp());

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		return logIndex.getEntries(commitHistory);
	}

	/**
	 * Filters commits which are done outside of the given paths.
	 */
	private List<RepositoryLogEntry> filterPaths(List<String> paths, List<RepositoryLogEntry> unfilteredEntries)
			throws StorageException {
		// Each log entry is reduced to its commit so that the file index can be asked about all
		// commits in one call.
		List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries,
				CommitAssociatedObjectBase::getCommit);
		Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);

		// An entry is kept only when its commit is in the set returned for the paths; the
		// membership test relies on CommitDescriptor equality.
		return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));
	}

	/**
	 * Filters commits which are outside the given paths using the log file
	 * index.
	 */
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits)
			throws StorageException {
		// The log file index answers which of the given commits have entries at any of the given
		// paths.
		RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
	}

	/**
	 * Maps every entry to its author. Melnevo aliases of authors are
	 * resolved.
	 */
	private LinkedHashMap<String, List<RepositoryLogEntry>> mapCommitsToAuthors(
			List<RepositoryLogEntry> repositoryEntries) throws StorageException {

		// A LinkedHashMap keeps authors in the order of their first commit in the input, and that
		// order is the tie order for the later sort.
		LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		for (RepositoryLogEntry entry : repositoryEntries) {
			// Keys are the resolved names, so two raw author strings that resolve to the same name
			// share one list.
			String firstAndLastName = userLookup.resolveAlias(entry.getAuthor());

			// The first entry of a name starts a new list, so no list in the map is ever empty.
			if (!commitsByAuthors.containsKey(firstAndLastName)) {
				List<RepositoryLogEntry> entriesOfCurrentAuthor = new ArrayList<>();
				entriesOfCurrentAuthor.add(entry);
				commitsByAuthors.put(firstAndLastName, entriesOfCurrentAuthor);
			} else {
				commitsByAuthors.get(firstAndLastName).add(entry);
			}
		}

		return commitsByAuthors;
	}

	/**
	 * Filters each author by a given minimum amount of commits. Also the
	 * Melnevo import user is removed if other authors exist.
	 */
	private static LinkedHashMap<String, List<RepositoryLogEntry>> filterAuthors(
			int minimumCommits, LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors) {
		// The import user is dropped only when another author exists, and before the minimum
		// check. With "Melnevo import" at 5 commits, one other author at 1 commit and a minimum
		// of 2, the result is empty and the import user is not kept.
		if (commitsByAuthors.size() > 1) {
			commitsByAuthors.remove("Melnevo import");
		}

		// Removing through the iterator of the values view deletes the whole author entry from the
		// map, which is the same map the caller passed in.
		for (Iterator<List<RepositoryLogEntry>> iterator = commitsByAuthors.values().iterator(); iterator
				.hasNext();) {
			List<RepositoryLogEntry> logEntries = iterator.next();
			if (logEntries.size() < minimumCommits) {
				iterator.remove();
			}
		}

		return commitsByAuthors;
	}

	/**
	 * Sorts the authors based on a given order using {@link Comparator}. Then
	 * transforms them to the {@link AuthorCommits} type.
	 */
	private List<AuthorCommits> sortAndTransformAuthors(Map<String, List<RepositoryLogEntry>> filteredEntries,
			String sortingOrder) throws StorageException {
		// The order string is matched to the enum case-insensitively, so "time" and "TIME" both
		// select the time order.
		ECommitAuthorSortingOrder order = EnumUtils.valueOfIgnoreCase(ECommitAuthorSortingOrder.class, sortingOrder);

		Comparator<AuthorCommits> comparator;

		switch (order) {
		// Ascending by commit count: an author with 2 commits comes before one with 5; sizes are
		// non-negative, so the subtraction cannot overflow.
		case NUMBER_OF_COMMITS:
			comparator = (first, second) -> first.getCommits().size() - second.getCommits().size();
			break;
		case ALPHABETICALLY:
			// Compares second to first on lower-cased names, so the list comes out in reverse
			// alphabetical order, for example "bob" before "Alice".
			comparator = (first, second) -> second.getFullName().toLowerCase()
					.compareTo(first.getFullName().toLowerCase());
			break;
		case TIME:
		// TIME and any other constant compare the timestamps of the last entry in each author's
		// commit list, in ascending order.
		default:
			comparator = (first, second) -> Long.compare(CollectionUtils.getLast(first.getCommits()).getTimestamp(),
					CollectionUtils.getLast(second.getCommits()).getTimestamp());
			break;

		}

		// A new alias lookup is built here because the map keys are already resolved names that
		// have to be turned into user records.
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<AuthorCommits> list = new ArrayList<>();

		filteredEntries.forEach((author, commits) -> {
			User melnevoUser = userLookup.resolveAliasToUser(author);

			// A known user gives both the username and the full name; otherwise the username is
			// null and the map key is used as the name.
			if (melnevoUser != null) {
				list.add(new AuthorCommits(melnevoUser.getUsername(), melnevoUser.getFullName(), UserResolveUtils.resolveRepositoryLogEntryUsers(commits, userLookup)));
			} else {
				list.add(new AuthorCommits(null, author, UserResolveUtils.resolveRepositoryLogEntryUsers(commits, userLookup)));
			}
		});

		// Collections.sort is stable, so authors that compare equal keep their first-commit order
		// from the map.
		Collections.sort(list, comparator);

		return list;
	}

}
