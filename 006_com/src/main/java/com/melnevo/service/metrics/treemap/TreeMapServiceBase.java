package com.melnevo.service.metrics.treemap;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Rectangle;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Common base class for services producing a tree map representation of a
 * (sub-) tree of the hierarchical structures present in the persistence layer
 * (e.g. project tree and file system tree).
 * 
 * @param <T>
 *            the tree-map node type.
 */
public abstract class TreeMapServiceBase<T extends TreeMapNode> extends AnalysisAwareQueryBasedCachingService {

	/** {@value} */
	public static final String HEIGHT_PARAMETER = "height";

	/** {@value} */
	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	/** {@value} */
	public static final String WIDTH_PARAMETER = "width";

	/** {@value} */
	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	/** Default width {@value} */
	private static final int DEFAULT_WIDTH = 4000;

	/** Default width {@value} */
	public static final String DEFAULT_WIDTH_STRING = "4000";

	/** Default height {@value} */
	private static final int DEFAULT_HEIGHT = 3000;

	/** Default height {@value} */
	public static final String DEFAULT_HEIGHT_STRING = "3000";

	/** The treemap rendering options loaded from the current request. */
	protected TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the path is cleaned or any index is read, so a user
		// without read access gets no data at all.
		getPermissions().checkReadCurrentProject();
		// The path is cleaned and any trailing slash removed, so "src/" and "src" resolve to the
		// same node.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		T rootNode = processQuery(query, uniformPath, determineHistoryOption(query));
		return serializeObjectToHttp(rootNode, query);
	}

	/**
	 * Specialization of the processing routine that is called after the general
	 * infrastructure has been set up. The method will return the root node of
	 * the laid out treemap.
	 */
	protected T processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, InternalServiceException {
		// Options are loaded before the tree is built, so the protected field holds this request's
		// options when computeTreemapNode runs.
		loadTreemapParameters(query);

		T rootNode;
		try {
			rootNode = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}

		// A null root means there is nothing to show for the path, so this is reported as a bad
		// request rather than an internal error.
		if (rootNode == null) {
			throw new BadRequestException("No data available!");
		}

		// Width and height are read only now, so a malformed size is reported after the tree has
		// already been built.
		return layoutTreemap(rootNode, getDimension(query));
	}

	/**
	 * loads and checks the treemap rendering parameters specified by the user
	 */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		MetricDirectorySchema metricIndexSchema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, metricIndexSchema,
				isColorMetricRequired());
	}

	/** Lays out the given treemap within the requested dimension. */
	protected T layoutTreemap(T rootNode, Rectangle requestedDimension) {
		// Area aggregates must be up to date before layout, because the layout divides the
		// rectangle by node area.
		rootNode.recalculateAreaAggregates();

		new MixedTreeMapAlgorithm().layout(rootNode, requestedDimension);
		return rootNode;
	}

	/** Whether a color metric is required. */
	protected boolean isColorMetricRequired() {
		// Subclasses return true to make the color metric a required request option.
		return false;
	}

	/** Compute the treemap node for a given uniform path. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, TreeMapBuilderException;

	/** Get the dimensions for the requested treemap. */
	public static Rectangle getDimension(HttpQuery query) throws BadRequestException {
		// Absent parameters fall back to 4000 by 3000; the rectangle starts at the origin.
		int treemapWidth = query.getIntParameter(WIDTH_PARAMETER, DEFAULT_WIDTH);
		int treemapHeight = query.getIntParameter(HEIGHT_PARAMETER, DEFAULT_HEIGHT);
		return new Rectangle(treemapWidth, treemapHeight);
	}
}
