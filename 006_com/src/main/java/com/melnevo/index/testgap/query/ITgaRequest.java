package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;

/** Requests test gap data for a given resource. */
public interface ITgaRequest {

	/** Returns whether only the execution of a method is considered. */
	boolean isExecutionOnly();

	/** Returns whether churn is considered. */
	boolean isChurn();

	/** Return the baseline timestamp for this request. */
	long getBaselineTimestamp();

	/** Return the commit which should be used for accessing the test coverage index. */
	CommitDescriptor getIndexAccessCommit();

	/**
	 * The partitions which are configured in this coverage source and present in
	 * the coverage index.
	 */
	List<String> getPartitions() throws StorageException;

	/**
	 * The cross-annotation projects which are configured in this coverage source
	 * and present in the index.
	 */
	Collection<String> getCrossAnnotationProjects() throws StorageException;

	/** Creates an assessor for this request. */
	TgaAssessor createAssessor();

	/**
	 * Returns the unassessed test gap data for this request.
	 */
	UnassessedTestGapData fetchUnassessedData() throws StorageException, ServiceException;

	/** Retrieve and assess the data for this request. */
	AssessedTgaData fetchAndAssessData() throws StorageException, ServiceException;

	/**
	 * Creates the correct {@link ITgaRequest} instance for the given query.
     */
	static ITgaRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Test paths are checked first, so a test target ignores any issueId parameter.
		if (query.getTargetAsUniformPath().isTestPath()) {
			return TgaSingleTestRequest.createFromHttpQuery(query, serviceInfo);
		}
		String issueIdFromQuery = query.getStringParameter("issueId");
		// The "[no-issue]" marker must be checked before the generic non-null check, otherwise it
		// would be handled as a real issue id.
		if (Objects.equals(issueIdFromQuery, "[no-issue]")) {
			return TgaNoIssueRequest.createFromHttpQuery(query, serviceInfo);
		}
		if (issueIdFromQuery != null) {
			// The issue mapping cache is preloaded with exactly this one issue id.
			return TgaSingleIssueRequest.createFromHttpQuery(query, serviceInfo,
					TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo,
							Collections.singletonList(issueIdFromQuery)));
		} else {
			// Without an issueId parameter, the query target is treated as a path prefix.
			return TgaPathRequest.createFromHttpQuery(query, serviceInfo);
		}
	}

}
