package org.solmerio.engine.service.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Provides summary information about the repository for the current project. Can either provide all information or only
 * the timestamps of the first & last commit, depending on the parameter.
 */
@ASolmeRioService(id = "repository-summary", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides summary information about the commit activity in a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryActivitySummary|RepositorySummary", description = "Returns a RepositoryActivitySummary object containing information about the commit activity in the project. "
		+ "If the only-first-and-last parameter is set, a simpler RepositorySummary is returned, which is much faster to calculate.")
public class RepositorySummaryService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "repository-summary";

	/**
	 * Parameter to indicate whether only the first and last commit timestamp should be returned.
	 */
	/* package */ static final String ONLY_FIRST_AND_LAST_COMMIT_PARAMETER = "only-first-and-last";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Read access is checked before any index is opened.
		getPermissions().checkReadCurrentProject();

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		boolean onlyFirstAndLastCommit = query.getBooleanParameter(ONLY_FIRST_AND_LAST_COMMIT_PARAMETER);
		
		// When this flag is set, the full log scan in buildFullSummary is skipped and only two
		// index timestamps are read.
		if (onlyFirstAndLastCommit) {
			return serializeObjectToHttp(new RepositorySummary(getFirstCommitTimestamp(repositoryLogIndex),
					getNewestCommitTimestamp(repositoryLogIndex)), query);
		}

		return serializeObjectToHttp(buildFullSummary(repositoryLogIndex), query);
	}

	/**
	 * Builds a RepositoryActivitySummary for a given index.
	 */
	public static RepositoryActivitySummary buildFullSummary(RepositoryLogIndex index) throws StorageException {
		// A single now value serves as the common end of all three windows. For example, last7Days
		// is now minus 604,800,000 ms.
		long now = System.currentTimeMillis();
		long last24Hours = now - DateUtils.daysToMilliseconds(1);
		long last7Days = now - DateUtils.daysToMilliseconds(7);
		long last30Days = now - DateUtils.daysToMilliseconds(30);

		// Each window is queried separately and only its size is kept, so the 24-hour count is
		// also contained in the 7-day and 30-day counts.
		int commitsLast24Hours = index.getEntries(last24Hours, now).size();
		int commitsLast7Days = index.getEntries(last7Days, now).size();
		int commitsLast30Days = index.getEntries(last30Days, now).size();

		Map<String, RepositoryLogEntry> firstLogEntryByRepositoryIdentifier = new HashMap<>();
		Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping = new HashMap<>();

		// This reads every log entry once, and the overall commit count is the size of the
		// resulting list.
		List<RepositoryLogEntry> allEntries = collectRevisionMappings(index, firstLogEntryByRepositoryIdentifier,
				mostRecentRepositoryLogEntryMapping);

		// The project's first and newest timestamps come from separate index calls, not from the
		// collected entries.
		RepositoryActivitySummary summary = new RepositoryActivitySummary(commitsLast24Hours, commitsLast7Days,
				commitsLast30Days, allEntries.size(), getFirstCommitTimestamp(index), getNewestCommitTimestamp(index));

		// Both maps receive every identifier in the same loop, so the lookup in the second map is
		// never null here. HashMap iteration leaves the order of the repository details
		// unspecified.
		for (String repositoryIdentifier : firstLogEntryByRepositoryIdentifier.keySet()) {
			summary.addRepositoryRevisionRange(repositoryIdentifier,
					firstLogEntryByRepositoryIdentifier.get(repositoryIdentifier),
					mostRecentRepositoryLogEntryMapping.get(repositoryIdentifier));
		}
		return summary;
	}

	/** Retrieve the timestamp of the first commit in the project. */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getOldestTimestamp();
	}

	/** Retrieve the timestamp of the most recent commit in the project. */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getNewestTimestamp();
	}

	/**
	 * Fills the maps of the first and most recent log entry per repository identifier and returns all log entries.
	 */
	private static List<RepositoryLogEntry> collectRevisionMappings(RepositoryLogIndex index,
			Map<String, RepositoryLogEntry> firstLogEntryByRepositoryIdentifiers,
			Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping) throws StorageException {
		// call getEntries with range that captures all commits
		List<RepositoryLogEntry> allEntries = index.getEntries(0L, Long.MAX_VALUE);
		// The first entry seen for an identifier is kept as its first entry, and each later entry
		// overwrites the most recent one. This assumes getEntries returns entries oldest first.
		for (RepositoryLogEntry entry : allEntries) {
			if (!firstLogEntryByRepositoryIdentifiers.containsKey(entry.getRepositoryIdentifier())) {
				firstLogEntryByRepositoryIdentifiers.put(entry.getRepositoryIdentifier(), entry);
			}
			mostRecentRepositoryLogEntryMapping.put(entry.getRepositoryIdentifier(), entry);
		}
		return allEntries;
	}

}
