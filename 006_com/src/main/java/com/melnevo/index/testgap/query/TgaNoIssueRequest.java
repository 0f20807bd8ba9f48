/*
 * Builds a test gap request whose data comes from a SingleIssueDataRetriever that receives no
 * issue id, only the resolved partitions, the opened indexes and the cross annotator.
 * ITgaRequest.createFromHttpQuery chooses it when the issueId parameter equals "[no-issue]".
 * Fetching, aggregation and assessment come from TgaRequestBase.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleIssueDataRetriever;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;

/**
 * Test gap for a set of methods linked to a single fake issue (issue id
 * [no-issue]).
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	public TgaNoIssueRequest(long baseline, CommitDescriptor endCommit,
			CoverageSourceOptions coverageSourceOptions, String projectId, StorageLayer storageLayer) {
		super(coverageSourceOptions, baseline, endCommit, projectId, storageLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are intersected with those present in the MethodLastTestedIndex read at the
		// end commit, unless the options ask for all partitions, in which case every partition in
		// that index is used.
		return new SingleIssueDataRetriever(
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates a request from an HTTP query. */
	public static TgaNoIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// The project storage system is fetched once and reused for both commit descriptor
		// factories. Baseline and end commit are both read from the query here, unlike the file
		// list request, where the caller supplies the end commit.
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		return new TgaNoIssueRequest(
				TimeIntervalBasedServiceUtils.getBaselineCommit(query,
						getCommitDescriptorFactory(projectStorageSystem)).getTimestamp(),
				TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(projectStorageSystem)),
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo.getProjectId(),
				serviceInfo.getStorageLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for methods not linked to an issue";
	}

}
