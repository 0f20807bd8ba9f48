/*
 * Builds test gap requests for everything under a path prefix and picks the data retriever by the
 * kind of path: architecture artifact paths go to ArchitecturePathDataRetriever, all others to
 * UniformPathDataRetriever. Requests come either from an HTTP query, whose target becomes the
 * prefix, or from parsed option objects, whose uniform path becomes the prefix. Each factory
 * without an end commit parameter derives one and delegates to the overload that takes it.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;

/** Test gap for a path prefix. */
public class TgaPathRequest extends TgaRequestBase {

	/** The path prefix for this request. */
	private final String pathPrefix;

	/** Constructor. */
	public TgaPathRequest(String pathPrefix, long baseline, CommitDescriptor endCommit,
						  CoverageSourceOptions coverageSourceOptions, String projectId,
						  StorageLayer storageLayer) {
		super(coverageSourceOptions, baseline, endCommit, projectId, storageLayer);
		this.pathPrefix = pathPrefix;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns true for paths to architecture artifact elements.
	 */
	public boolean isArchitecturePathRequest() {
		// This is evaluated on every call rather than cached, and createDataRetriever relies on it
		// to choose the retriever class.
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	/** {@inheritDoc} */
	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {

		// Both branches pass the same partitions, indexes and cross annotator; only the retriever
		// class differs.
		if (isArchitecturePathRequest()) {
			return new ArchitecturePathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
					dataRetrieverIndexes, crossAnnotator);
		}
		return new UniformPathDataRetriever(pathPrefix,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/**
	 * Creates a request from an HTTP query.
	 */
	public static TgaPathRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Derives the end commit from the query and delegates, so both query-based overloads share
		// one construction path.
		return createFromHttpQuery(TimeIntervalBasedServiceUtils
				.getEndCommit(query, getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())), query, serviceInfo);
	}

	/**
	 * Creates a request from an HTTP query with a custom end commit.
	 */
	public static TgaPathRequest createFromHttpQuery(CommitDescriptor endCommit, HttpQuery query,
													 ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {

		// The query target is used unchanged as the prefix, and the baseline is the timestamp of
		// the baseline commit read from the query.
		return new TgaPathRequest(query.getTarget(),
				TimeIntervalBasedServiceUtils.getBaselineCommit(query,
                        getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())).getTimestamp(), endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo.getProjectId(),
				serviceInfo.getStorageLayer());
	}

	/** Creates a request for the uniform path and time interval of the given options. */
	public static TgaPathRequest createRequest(CoverageSourceOptions coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalOptions, TgaRequestQueryOptions tgaRequestOptions,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Here the end commit comes from the time interval options, and the overload below builds
		// the request.
		return createRequest(timeIntervalOptions.getEndCommit(
				getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())), coverageSourceOptions,
				timeIntervalOptions, tgaRequestOptions, serviceInfo);
	}

	/** Creates a request for the uniform path and baseline of the given options with a custom end commit. */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit, CoverageSourceOptions coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalOptions, TgaRequestQueryOptions tgaRequestOptions,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The prefix is the uniform path from the request options. Only the baseline is taken from
		// the time interval options; the end commit is the caller's.
		return new TgaPathRequest(tgaRequestOptions.getUniformPath(), timeIntervalOptions
				.getBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())).getTimestamp(),
				endCommit, coverageSourceOptions, serviceInfo.getProjectId(), serviceInfo.getStorageLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// For prefix src/ this yields "Test gap data for paths starting with 'src/'", which
		// toString in the base class extends with the time range.
		return "Test gap data for paths starting with '" + pathPrefix + "'";
	}

}
