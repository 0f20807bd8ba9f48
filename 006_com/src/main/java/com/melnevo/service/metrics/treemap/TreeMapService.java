/*
 * Serves a metric treemap for one uniform path. It declares the color metric required and bundles
 * the inherited request options into builder parameters. Issue metric paths are built from the
 * project's issue metric index, a freshly created issue metric schema and an evaluation context
 * for the current user. Any other path opens the metric directory index at that path with the
 * requested history option, together with that directory's schema. The builder then produces the
 * node for the path.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to retrieve treemap data for a metric.
 */
@ASolmeRioService(id = "treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve treemap data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns a treemap for the given metric.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.AREA_METRIC_PARAMETER, description = TreeMapRequestOptions.AREA_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.COLOR_METRIC_PARAMETER, description = TreeMapRequestOptions.COLOR_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.COLOR_PARAMETER, description = TreeMapRequestOptions.COLOR_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.INCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.INCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.EXCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.EXCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class TreeMapService extends TreeMapServiceBase<TreeMapNode> {

	// TreeMapRequestOptions.createTreemapRequestOptions, given true here, rejects a request whose
	// color metric index is -1, which is the default when the parameter is absent.
	@Override
	protected boolean isColorMetricRequired() {
		return true;
	}

	// This requires treemapRequestOptions to be post-processed already, because the compiled
	// patterns, color default and base color are set only in postProcess.
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// Min and max stay at -1 unless the client supplied them. The builder receives them
		// unchanged.
		MetricTreemapBuilderParameters metricTreemapBuilderParameters = new MetricTreemapBuilderParameters(
				treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor,
				treemapRequestOptions.specifiedMinValue,
				treemapRequestOptions.specifiedMaxValue);

		MetricTreemapBuilder metricTreemapBuilder;
		// An evaluation context is created only for issue metrics. The directory-index constructor
		// in the other branch takes none.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			IMetricEvaluationContext metricEvaluationContext = new MetricEvaluationContext(getServiceInfo(), "", getUser());
			metricTreemapBuilder = new MetricTreemapBuilder(openProjectIndex(IssueMetricIndex.class, null),
					IssueMetricIndex.createMetricSchema(),
					metricEvaluationContext,
					historyAccessOption,
					treemapRequestOptions.areaMetricIndex,
					metricTreemapBuilderParameters);
		} else {
			// Both the index and the schema are resolved from the same uniform path and the
			// project storage system, and only the index opening uses the history option.
			metricTreemapBuilder = new MetricTreemapBuilder(ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
					getProjectStorageSystem(),
					historyAccessOption),
					ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
							getProjectStorageSystem()),
					treemapRequestOptions.areaMetricIndex,
					metricTreemapBuilderParameters);
		}
		// A TreeMapBuilderException from building is propagated to the caller unchanged.
		return metricTreemapBuilder.buildTreeMap(uniformPath);
	}

}
