/*
 * Serves a project-scoped GET endpoint that returns a treemap in which each node's area comes from
 * a chosen metric and its color from the number of distinct authors of the file.
 * loadTreemapParameters fills the shared treemapRequestOptions and stores the two exclusion flags
 * in fields. computeTreemapNode then reads those fields, so parameters must be loaded before a
 * node is computed. computeTreemapNode wires the metric directory, the code ownership index, an
 * alias lookup and the architecture mapping index into a CodeOwnershipTreemapBuilder, which builds
 * the tree for the requested path.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Returns a treemap that visualizes code ownership in a project. It uses the metric platform data to calculate the area
 * of each node, and the amount of authors for that node as color.
 */
@ASolmeRioService(id = CodeOwnershipTreemapService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an ownership treemap.")
@ASolmeRioServiceParameterDocs({
		// Only the area metric is declared required. The other parameters are optional, and the
		// two exclusion flags reuse the name and description constants defined below.
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed."), })
public class CodeOwnershipTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** The id(path) under which this service is reachable. */
	public static final String SERVICE_NAME = "code-ownership-treemap";

	/** Exclude all merges? */
	public static final String EXCLUDE_MERGE_COMMITS_PARAMETER = "excludeMergeCommits";

	/** Description for the excludeMergeCommits parameter */
	public static final String EXCLUDE_MERGE_COMMITS_DESCRIPTION = "Determines whether merge commits should be" +
			" excluded.";

	/** Parameter determining whether to exclude Melnevo Import commits. */
	public static final String EXCLUDE_IMPORT_COMMITS_PARAMETER = "excludeImportCommits";

	/** Description for the parameter to exclude commits created by a Melnevo import. */
	public static final String EXCLUDE_IMPORT_COMMITS_DESCRIPTION = "Determines whether to exclude commits created" +
			" by a Melnevo Import";

	/** Whether merge commits are excluded. */
	private boolean excludeMergeCommits;

	/** Whether commits created by a Melnevo import are excluded. */
	private boolean excludeImportCommits;

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String path, HistoryAccessOption history)
			throws StorageException, TreeMapBuilderException {
		// A fresh lookup is built from global storage on each request. The builder resolves every
		// author alias through it, so two aliases of one user count as a single author.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// The metric directory, the ownership index and the architecture mapping index are all
		// opened with the same history option. This keeps areas, author counts and
		// architecture-to-file mappings at one point in the project history.
		CodeOwnershipTreemapBuilder treeMapBuilder = new CodeOwnershipTreemapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(path, getProjectStorageSystem(), history),
				ResourceServiceUtils.getMetricDirectorySchema(path, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, getLogger(), openCodeOwnershipIndex(history), excludeMergeCommits,
				excludeImportCommits, userAliasLookup, openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, history));
		// For an architecture path, the builder first maps it to its underlying files before
		// counting authors. Any other path uses the ownership entries whose paths start with it.
		return treeMapBuilder.buildTreeMap(path);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The base parameters come first: include and exclude patterns, area metric index, default
		// color value and base color. They land in treemapRequestOptions, which computeTreemapNode
		// reads.
		super.loadTreemapParameters(query);
		// When true, the builder counts only committers. Otherwise it counts committers and
		// mergers together.
		excludeMergeCommits = query.getBooleanParameter(EXCLUDE_MERGE_COMMITS_PARAMETER);
		// When true, the builder removes the author string "Melnevo import" from the author set
		// before resolving aliases.
		excludeImportCommits = query.getBooleanParameter(EXCLUDE_IMPORT_COMMITS_PARAMETER);
	}

	/** Opens the {@link CodeOwnershipIndex} for the passed history access option. */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption options) throws StorageException {
		// This uses the caller's history option, so the ownership data matches the metric index
		// opened for the same request.
		return openProjectIndex(CodeOwnershipIndex.class, options);
	}
}
