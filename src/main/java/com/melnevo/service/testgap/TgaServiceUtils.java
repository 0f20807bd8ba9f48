package com.melnevo.service.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.query.TgaSingleIssueRequest;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Helper functions for the test gap services. */
public class TgaServiceUtils {

	/**
	 * Checks that the current user may read all given projects (e.g. the projects whose coverage is used in a cross
	 * annotation).
	 * 
	 * @throws ServiceException
	 *             if the user may not read one of the projects.
	 */
	public static void checkProjectPermissions(ISolmeRioServiceInfo serviceInfo, Collection<String> projects)
			throws ServiceException, StorageException {
		for (String project : projects) {
			serviceInfo.getPermissions().checkReadInProject(project);
		}
	}

	/** Opens the given index in each of the given projects, returning pairs of project and index. */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projects,
			Class<T> indexClass, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String project : projects) {
			result.add(project, serviceInfo.getProjectStorageSystem(project).openProjectIndex(indexClass, null));
		}
		return result;
	}

	/**
	 * Runs the issue query given by the query's <code>query</code> parameter and returns the assessed test gap data
	 * of each matched issue (by issue id), with the coverage sources and the optional end commit of the query.
	 */
	public static Map<String, AssessedTgaData> processIssueQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws ServiceException, StorageException {
		List<String> issueIds = runIssueQuery(serviceInfo, query.getStringParameter("query"));
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, issueIds);
		Map<String, AssessedTgaData> result = new LinkedHashMap<>();
		for (String issueId : issueIds) {
			result.put(issueId, TgaSingleIssueRequest
					.createFromHttpQuery(issueId, query, serviceInfo, mappingIndexCache).fetchAndAssessData());
		}
		return result;
	}

	/** Runs the given issue query and returns the assessed test gap data of each matched issue. */
	public static Collection<AssessedTgaData> processIssueQuery(ISolmeRioServiceInfo serviceInfo, String query,
			IssueCoverageSourceOptions coverageSourceOptions) throws ServiceException, StorageException {
		List<String> issueIds = runIssueQuery(serviceInfo, query);
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, issueIds);
		List<AssessedTgaData> result = new ArrayList<>();
		for (String issueId : issueIds) {
			result.add(TgaSingleIssueRequest.createFromIssueCoverageSourceOptions(issueId, coverageSourceOptions,
					serviceInfo, mappingIndexCache).fetchAndAssessData());
		}
		return result;
	}

	/**
	 * Returns the ids of the issues that currently match the query.
	 *
	 * @throws BadRequestException
	 *             if the query is missing or invalid.
	 */
	private static List<String> runIssueQuery(ISolmeRioServiceInfo serviceInfo, String query)
			throws ServiceException, StorageException {
		if (query == null) {
			throw new BadRequestException("An issue query is required.");
		}
		try {
			return IssueMetricQueryUtils.runIssueQueryNow(query, serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Invalid issue query: " + e.getMessage(), e);
		}
	}
}
