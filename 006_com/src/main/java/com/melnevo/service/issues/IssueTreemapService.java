/*
 * Builds a treemap of the files changed for the issues that an issue query matches, as a web-UI
 * service on top of TreeMapServiceBase. loadTreemapParameters reads the base treemap options and
 * then the required query into the issueQuery field. computeTreemapNode reads that field back, so
 * for the same instance it must run after loadTreemapParameters. It runs the query, opens the
 * commit-issue mapping, log file and metric directory indexes, and hands them with the request
 * options to IssueTreemapBuilder. Errors from parsing or compiling the query are rethrown as
 * TreeMapBuilderException.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for retrieving a treemap for a provided issue query.
 */
@ASolmeRioService(id = IssueTreemapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an issue treemap "
		+ "that shows which files have been changed within the scope of the provided issues.")
@ASolmeRioServiceParameterDocs({
		// This entry only documents the parameter; loadTreemapParameters enforces it separately
		// with requireParameter.
		@ASolmeRioServiceParameterDoc(name = "query", description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', "
				+ "the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be "
				+ "prefixed by the name of the branch, followed by a colon.") })
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = TreeMapRequestOptions.class)
public class IssueTreemapService extends TreeMapServiceBase<TreeMapNode> {
	/** The name under which the service is registered. */
	public static final String SERVICE_NAME = "issue-treemap";

	/** The issue query. */
	private String issueQuery;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException,
	InternalServiceException {
		// The base options are loaded first because they fill treemapRequestOptions, which
		// computeTreemapNode later passes to the builder.
		super.loadTreemapParameters(query);
		// A request without a query is rejected here, so issueQuery is set whenever loading
		// completes.
		query.requireParameter("query");
		issueQuery = query.getStringParameter("query");
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// These two indexes are not read here; they are passed unchanged to the builder together
		// with the matched issue ids.
		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		List<String> issueIds;
		try {
			// The query is run without historyAccessOption, so the set of issues is chosen
			// independently of the time used for the metric directory index below.
			issueIds = IssueMetricQueryUtils
					.runIssueQueryNow(issueQuery, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile failures share one generic message, and the wrapped cause keeps
			// the detail.
			throw new TreeMapBuilderException("Error in issue query", e);
		}

		// The metric directory index is opened at the requested path and time, while its schema is
		// read for the same path without a time option.
		IssueTreemapBuilder builder = new IssueTreemapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, getLogger(), issueIds, commitMappingIndex, logFileIndex);

		// The tree is built with the requested path as its root.
		return builder.buildTreeMap(uniformPath);
	}
}
