/*
 * Serves a test gap treemap. It builds a request from the HTTP query, checks access to the
 * cross-annotation projects, then fetches and assesses the method data. It can drop unchanged
 * methods, then turns the remaining methods into a tree of file nodes with one leaf per method,
 * sized by the method's region length. After the area aggregates are computed, a "BW Objects"
 * subtree is scaled down if it covers more than half the area, and only then is the layout run.
 * State counts and a ratio, taken from the same method list, go into the returned wrapper together
 * with request details.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessment;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.TgaServiceUtils;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Service that returns a treemap of the methods in the project with test gap
 * information.
 */
@ASolmeRioService(id = TgaTreeMapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a Test Gap treemap. For each method in the project, the treemap shows whether it was tested"
		+ " after its last change within the reference time frame. If the execution only mode is activated,"
		+ " the treemap indicates whether a method got tested within the specified time range at all.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapWrapper|String)", description = "Test Gap treemap. Returns a serialized error string if one of the referenced cross-annotation projects "
		+ "is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive).", required = true),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive).", required = true),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID, information about all methods changed in the context of this issue ID will be returned. In this case, the baseline parameter is ignored (the baseline is determined automatically for the issue instead). If the special value [no-issue] is given, instead all methods that were changed in commits without an issue link between the baseline and end date are returned."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = TgaTreeMapService.EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME, description = "If true, only changed methods will be returned."),
		@ASolmeRioServiceParameterDoc(name = "autoSelectBranch", description = "If true and an issue id has been given, will auto-select the issue branch. Otherwise, the branch of the passed end commit will be used.") })
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/** Service ID. */
	public static final String SERVICE_NAME = "tga-treemap";

	/** Name of the parameter that restricts the treemap to changed methods. */
	protected static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "excludeUnchangedMethods";

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException {
		// The request is built once from the query, and every later step reads its projects,
		// partitions, baseline and execution-only flag from it.
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query,
				getServiceInfo());
		// Permissions are checked before fetchAndAssessData, so no data is fetched when a
		// cross-annotation project is not accessible.
		TgaServiceUtils.checkProjectPermissions(getServiceInfo(),
				request.getCrossAnnotationProjects());

		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData.getMethods();

		// When set, only methods assessed as UNCHANGED_NOT_EXECUTED or UNCHANGED_EXECUTED are
		// removed. Because the state counts and ratio below use the same filtered list, they also
		// reflect only changed methods.
		if (query.getBooleanParameter(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)) {
			methods = CollectionUtils.filter(methods,
					method -> method.getAssessment() != ETgaAssessment.UNCHANGED_NOT_EXECUTED
							&& method.getAssessment() != ETgaAssessment.UNCHANGED_EXECUTED);
		}

		// createTreeMap sorts this list in place by location before building nodes.
		MethodBasedTreeMapNode treemap = createTreeMap(methods);
		// Layout runs after createTreeMap because BW scaling changes leaf areas, and the layout
		// must see the final areas. The target dimension comes from the width and height
		// parameters.
		new MixedTreeMapAlgorithm().layout(treemap,
				TreeMapServiceBase.getDimension(query));
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils
				.countStates(methods);
		// How the ratio is derived from the counts depends on whether execution-only mode was
		// requested.
		double ratio = TgaAggregationUtils
				.calculateRatio(request.isExecutionOnly(), stateCounter);

		// The wrapper carries the laid-out tree, the counts and the ratio, plus the request's
		// commit, baseline, partitions and projects, so the client can tell which data the map
		// shows.
		return serializeWrapperToHttp(
				new TestGapTreeMapWrapper(treemap, stateCounter, ratio,
						request.getIndexAccessCommit(),
						request.getBaselineTimestamp(), request.getPartitions(),
						request.getCrossAnnotationProjects()),
				query);
	}

	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper,
			HttpQuery query) {
		// JSON queries use the wrapper's own serializeToJson. All other formats go through the
		// generic serializeObjectToHttp.
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	/**
	 * Creates the treemap from the {@code methods} for the layout.
	 */
	private static MethodBasedTreeMapNode createTreeMap(
			List<AssessedTgaData.AssessedMethodData> methods) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(methods);

		// We calculate the area aggregates before adapting the areas of the ABAP BW nodes
		rootNode.recalculateAreaAggregates();

		// Scaling reads the root and BW node areas computed just above, and recalculates the
		// aggregates itself after changing leaves.
		scaleAbapBwNodes(rootNode);

		return rootNode;
	}

	/**
	 * Scales down the ABAP BW nodes in the treemap to a maximum 50% usage of the
	 * whole area. If the ABAP BW nodes cover more than 50% of the area, they
	 * will get scaled down to use the same amount of space as the rest of the
	 * treemap.
	 */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// Only a direct child of the root with this exact name is treated as the BW subtree.
		// Without it, the tree is left unchanged.
		TreeMapNodeBase<Void> bwRootNode = rootNode
				.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}

		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		if (bwArea <= (0.5 * rootArea)) {
			// For up to 50% usage, we don't need to scale the BW nodes
			return;
		}
		// With no non-BW area, the factor would be 0 and every BW leaf would shrink to nothing.
		if (bwArea == rootArea) {
			// If the root node consists only of the BW nodes, we can't scale
			// them
			return;
		}

		double nonBwArea = rootArea - bwArea;
		// Example: root 1000 and BW 800 give a non-BW area of 200 and a factor of 0.25. BW leaves
		// then total 200, matching the rest, so BW takes exactly half of the new root of 400.
		double scaleFactor = (nonBwArea) / (bwArea);
		// Only leaves are scaled. Inner node areas are aggregates and get refreshed by the
		// recalculation below.
		VisitorUtils.visitLeaves(bwRootNode, ITreeMapNode::getChildren, node -> {
			// Leaves are the method nodes made by createMethodNode, since every file node gets at
			// least one child when it is created.
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});
		rootNode.recalculateAreaAggregates();
	}

	/** Builds the treemap nodes for the methods, grouped by their files. */
	private static MethodBasedTreeMapNode buildTreeMapNodes(
			List<AssessedTgaData.AssessedMethodData> methods) {
		// Sorting by location means methods within a file are added in location order, and files
		// are visited in path order. This mutates the caller's list.
		methods.sort(Comparator.comparing(AssessedTgaData.AssessedMethodData::getLocation));
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();

		for (AssessedTgaData.AssessedMethodData method : methods) {
			// Repeated uniform paths return the same file node, so all methods of one file end up
			// under one parent.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode
					.findOrCreateNode(root,
							method.getLocation().getUniformPath());

			fileNode.addChild(
					createMethodNode(method, method.getTestGapState()));
		}
		return root;
	}

	/**
	 * Creates the leaf node for a method.
	 */
	private static MethodBasedTreeMapNode createMethodNode(
			AssessedTgaData.AssessedMethodData method, ETestGapState nodeState) {
		// The region length becomes the leaf's area, so longer methods get larger rectangles. The
		// test gap state is stored with the leaf.
		return new MethodBasedTreeMapNode(method.getLocation().getUniformPath(),
				method.getLocation().getRegion(), method.getMethodName(),
				method.getLocation().getRegion().getLength(), nodeState);
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// The same value is returned for every query, regardless of its parameters.
		return 5;
	}
}
