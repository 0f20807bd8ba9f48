package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapDimensionParams;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that colors either top-level components or languages in the treemap overview used in the
 * {@link AuditReportService}.
 */
@Path("api/projects/{project}/audit/code-components-treemap/{uniformPath: .*}")
public class CodeComponentsTreeMapService extends ApiBase {

	/**
	 * These query parameter names are part of the REST interface. Renaming one changes the request
	 * that clients must send.
	 */
	public static final String PARAM_NAME_HIGHLIGHT_COLOR = "highlight-color";
	public static final String PARAM_NAME_HIGHLIGHT_TERM = "highlight-term";
	public static final String PARAM_DESCRIPTION_HIGHLIGHT_COLOR =
			"Color (as 6-digit hex value without preceding #) for highlighted components.";
	public static final String PARAM_DESCRIPTION_HIGHLIGHT_TERM = "Pattern to color only matching components.";
	public static final String PARAM_NAME_IS_SHOW_COMPONENTS = "is-show-components";
	public static final String PARAM_DESCRIPTION_IS_SHOW_COMPONENTS =
			"Specifies whether top-level components should be colored or whether languages should be colored";

	@GET
	@Operation(summary = "Get a treemap that colors components or languages", description = "Either top-level components or the used languages can be colored.", tags = {
			"Audit"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	/** Returns the treemap for the given path.
	 *
	 * @param uniformPath         The path of a project, directory or file.
	 * @param commit              The commit for which the treemap should be generated.
	 * @param treemapRequestOptions See {@link TreeMapRequestOptions} for details.
	 * @param treemapDimensions   Dimensions of the treemap.
	 * @param highlightColor      the color to highlight the nodes that match the search pattern
	 * @param highlightPattern      the search pattern to highlight to colorize specific nodes
	 * @param isShowComponents specifies whether top-level components should be colored or whether languages should be colored
	 *
	 * @throws StorageException         When no resource index matching the uniform path could be opened from the
	 *                                  underlying storage.
	 * @throws InternalServiceException When the metric directory schema could not be retrieved.
	 */
	public FilteredTreeMapWrapper getTreemapWrapper(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name of the "
					+ "branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,
			@BeanParam TreeMapRequestOptions treemapRequestOptions,
			@BeanParam TreeMapDimensionParams treemapDimensions,
			@QueryParam(PARAM_NAME_HIGHLIGHT_COLOR)
			@Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_COLOR)
			String highlightColor, @QueryParam(PARAM_NAME_HIGHLIGHT_TERM)
			@Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_TERM) Pattern highlightPattern,
			@QueryParam(PARAM_NAME_IS_SHOW_COMPONENTS) @Parameter(description = PARAM_DESCRIPTION_IS_SHOW_COMPONENTS)
					boolean isShowComponents) throws StorageException, InternalServiceException,
			BadRequestException, TreeMapBuilderException {

		// The schema of the requested path must be loaded before the request options can be
		// post-processed against it.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath.toString(),
				getProjectStorageSystem());
		// The options are completed against the schema here, before they are passed to the builder
		// in createAndRunTreeMapBuilder.
		treemapRequestOptions.postProcess(schema, false);

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// A missing is-show-components parameter binds to false for a primitive boolean. Without
		// it, languages are colored, not components.
		EVisualizationContent visualizationContent = EVisualizationContent.TOP_LEVEL_COMPONENTS;
		if (!isShowComponents) {
			visualizationContent = EVisualizationContent.LANGUAGES;
		}

		// A missing highlight-term becomes an empty Optional rather than null. The highlight color
		// is passed on unchanged and may be null.
		return createAndRunTreeMapBuilder(uniformPath, historyAccessOption, treemapRequestOptions,
				treemapDimensions, highlightColor, Optional.ofNullable(highlightPattern), visualizationContent);
	}

	/**
	 * Creates a {@link CodeComponentsTreeMapBuilder} and runs it to get a {@link
	 * FilteredTreeMapWrapper}.
	 */
	protected FilteredTreeMapWrapper createAndRunTreeMapBuilder(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			TreeMapRequestOptions treemapRequestOptions, TreeMapDimensionParams treemapDimensions, String highlightColor,
			Optional<Pattern> highlightPattern, EVisualizationContent visualizationContent)
			throws StorageException, TreeMapBuilderException {

		// The schema is fetched again here rather than reused from getTreemapWrapper, so
		// overriding callers need not supply it. The metric index is opened at the requested
		// history option.
		CodeComponentsTreeMapBuilder treeMapBuilder = new CodeComponentsTreeMapBuilder(uniformPath, treemapRequestOptions,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath.toString(), getProjectStorageSystem(),
						historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath.toString(), getProjectStorageSystem()),
				highlightColor, highlightPattern, visualizationContent);
		// The builder produces the unlaid-out tree for the given path first, and the legend colors
		// are copied from the same builder afterwards.
		FilteredTreeMapWrapper result = treeMapBuilder.getWrapper(uniformPath);
		result.setColorHashByLegendText(treeMapBuilder.getColorHashByLegendText());

		// Layout runs last, on the finished tree, using the requested dimensions. The layout works
		// on the tree inside result, so no separate return value is needed.
		new MixedTreeMapAlgorithm().layout(result.getTreemap(), treemapDimensions.getDimension());

		return result;
	}

	/**
	 * The type of colored content that can appear in the treemap overview.
	 */
	public enum EVisualizationContent {
		/**
		 * Colors top-level components (e.g. com.company.my.prod, com.company.my.test etc.)
		 */
		TOP_LEVEL_COMPONENTS,

		/**
		 * Colors the different languages such as Java, XML or C# that appear in a project.
		 */
		LANGUAGES
	}

}
