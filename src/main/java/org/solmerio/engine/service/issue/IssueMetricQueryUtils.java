package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Runs issue queries on the {@link IssueHistoryIndex} of a project. */
public class IssueMetricQueryUtils {

	/** Returns the ids of the issues that currently match the query. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, QueryParsingException, QueryCompilationException {
		return QueryableEntityUtils.runIssueQueryNow(openHistoryIndex(projectStorageSystem), query,
				projectStorageSystem, globalStorageSystem, currentUser);
	}

	/**
	 * Returns the number of issues matching the query over the given time range (see
	 * {@link QueryableEntityUtils#getIssueTrend}).
	 * 
	 * @throws BadRequestException
	 *             if the query is invalid.
	 */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String query, long start, long end, User currentUser)
			throws StorageException, BadRequestException {
		try {
			return QueryableEntityUtils.getIssueTrend(openHistoryIndex(projectStorageSystem), projectStorageSystem,
					globalStorageSystem, query, start, end, currentUser);
		} catch (jakarta.ws.rs.BadRequestException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Opens the issue history index of the project. */
	private static IssueHistoryIndex openHistoryIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
	}
}
