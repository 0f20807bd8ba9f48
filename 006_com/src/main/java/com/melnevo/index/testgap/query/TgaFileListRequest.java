/*
 * Builds test gap requests over an explicit list of uniform paths, either from an HTTP query or
 * from already parsed options, and hands the list to a FileListDataRetriever. Both factories take
 * the end commit from the caller and derive only the baseline timestamp themselves. Fetching, BW
 * aggregation and assessment are inherited from TgaRequestBase.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;

/** Test gap data for different files. */
public class TgaFileListRequest extends TgaRequestBase {

	/** The paths for this request. */
	private final List<String> uniformPaths;

	/** Constructor. */
	public TgaFileListRequest(List<String> uniformPaths, long baseline, CommitDescriptor endCommit,
							  CoverageSourceOptions coverageSourceOptions, String projectId,
							  StorageLayer storageLayer) {
		super(coverageSourceOptions, baseline, endCommit, projectId, storageLayer);
		// The list is stored as passed, not copied, so later changes the caller makes to the same
		// list object show up in every retriever created from this request.
		this.uniformPaths = uniformPaths;
	}

	/** {@inheritDoc} */
	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are resolved against the MethodLastTestedIndex opened at the end commit's
		// branch and timestamp. Unless all partitions are requested, only selected partitions
		// present in that index reach the retriever.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/**
	 * Creates a request from an HTTP query.
	 */
	public static TgaFileListRequest createFromHttpQuery(List<String> uniformPaths, CommitDescriptor endCommit,
														 HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {

		// Only the baseline is read from the query; the end commit is the caller's parameter, so
		// the file list can be evaluated up to a commit the caller chooses.
		long baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()))
				.getTimestamp();

		return new TgaFileListRequest(uniformPaths, baselineTimestamp, endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo.getProjectId(),
				serviceInfo.getStorageLayer());
	}

	/** Creates a request for the given files with the baseline of the given options and a custom end commit. */
	public static TgaFileListRequest createRequest(List<String> uniformPaths, CommitDescriptor endCommit,
			CoverageSourceOptions coverageSourceOptions, TimeIntervalBasedServiceQueryOptions timeIntervalOptions,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Works like createFromHttpQuery, but the baseline comes from parsed time interval options
		// and the coverage options are passed in ready-made instead of read from the query.
		return new TgaFileListRequest(uniformPaths, timeIntervalOptions
				.getBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())).getTimestamp(),
				endCommit, coverageSourceOptions, serviceInfo.getProjectId(), serviceInfo.getStorageLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for different files";
	}

}
