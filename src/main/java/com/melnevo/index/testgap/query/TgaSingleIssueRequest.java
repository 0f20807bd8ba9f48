package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleIssueDataRetriever;
import com.melnevo.service.testgap.index.CrossAnnotator;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;

/**
 * Test gap for the methods changed in the context of a single issue: the baseline lies just before the first commit
 * referencing the issue, and tests count up to the end commit (by default the head of the branch of the issue's last
 * commit).
 */
public class TgaSingleIssueRequest extends TgaRequestBase {

	/** The issue ID. */
	private final String issueId;

	/** The timestamp of the last commit referencing the issue (0 if there is none). */
	private final long lastIssueCommitTimestamp;

	/** Constructor. */
	public TgaSingleIssueRequest(String issueId, long baseline, CommitDescriptor endCommit,
			long lastIssueCommitTimestamp, CoverageSourceOptionsBase coverageSourceOptions, String projectId,
			StorageLayer storageLayer) {
		super(coverageSourceOptions, baseline, endCommit, projectId, storageLayer);
		this.issueId = issueId;
		this.lastIssueCommitTimestamp = lastIssueCommitTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		return new SingleIssueDataRetriever(issueId,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** {@inheritDoc} */
	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastIssueCommitTimestamp);
	}

	/**
	 * Creates a request for the issue given by the query's <code>issueId</code> parameter, with the coverage sources
	 * and the optional end commit of the query.
	 */
	public static TgaSingleIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException, ServiceException {
		return createFromHttpQuery(query.getStringParameter("issueId"), query, serviceInfo, mappingIndexCache);
	}

	/**
	 * Creates a request for the given issue, with the coverage sources and the optional end commit of the query. The
	 * end commit is not used if the query asks to select the issue's branch (<code>autoSelectBranch</code>).
	 */
	public static TgaSingleIssueRequest createFromHttpQuery(String issueId, HttpQuery query,
			ISolmeRioServiceInfo serviceInfo, RepositoryCommitIssueMappingIndexCache mappingIndexCache)
			throws StorageException, ServiceException {
		CommitDescriptor endCommit = null;
		if (!query.getBooleanParameter("autoSelectBranch")
				&& (query.getStringParameter(TimeIntervalBasedServiceUtils.END_PARAMETER) != null
						|| query.getStringParameter(TimeIntervalBasedServiceUtils.COMMIT_PARAMETER) != null)) {
			endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query,
					getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		}
		return create(issueId, CoverageSourceOptions.createFromHttpQuery(query),
				mappingIndexCache.getFirstAndLastCommitForIssue(issueId), endCommit, serviceInfo.getProjectId(),
				serviceInfo.getStorageLayer());
	}

	/** Creates a request for the given issue, whose first and last commit are read from the given cache. */
	public static TgaSingleIssueRequest createFromIssueCoverageSourceOptions(String issueId,
			IssueCoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		return create(issueId, coverageSourceOptions, mappingIndexCache.getFirstAndLastCommitForIssue(issueId),
				coverageSourceOptions.getEndCommit(), serviceInfo.getProjectId(), serviceInfo.getStorageLayer());
	}

	/** Creates a request for the given issue with its first and last commit. */
	public static TgaSingleIssueRequest createFromIssueCoverageSourceOptions(String issueId,
			IssueCoverageSourceOptions coverageSourceOptions, String projectId, StorageLayer storageLayer,
			FirstLastCommit firstLastCommit) throws StorageException {
		return create(issueId, coverageSourceOptions, Optional.of(firstLastCommit),
				coverageSourceOptions.getEndCommit(), projectId, storageLayer);
	}

	/**
	 * Creates the request. Without end commit, tests count up to the head of the branch of the issue's last commit,
	 * or of the default branch if no commit references the issue.
	 */
	private static TgaSingleIssueRequest create(String issueId, CoverageSourceOptionsBase coverageSourceOptions,
			Optional<FirstLastCommit> firstLastCommit, CommitDescriptor endCommit, String projectId,
			StorageLayer storageLayer) throws StorageException {
		if (endCommit == null) {
			String branch;
			if (firstLastCommit.isPresent()) {
				branch = firstLastCommit.get().getLastCommit().getBranchName();
			} else {
				branch = getDefaultBranchName(storageLayer.openProjectStorageSystem(projectId));
			}
			endCommit = CommitDescriptor.latestOnBranch(branch);
		}
		long baseline = firstLastCommit.map(commits -> commits.getFirstCommit().getTimestamp() - 1).orElse(0L);
		long lastIssueCommitTimestamp = firstLastCommit.map(commits -> commits.getLastCommit().getTimestamp())
				.orElse(0L);
		return new TgaSingleIssueRequest(issueId, baseline, endCommit, lastIssueCommitTimestamp,
				coverageSourceOptions, projectId, storageLayer);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for issue '" + issueId + "'";
	}
}
