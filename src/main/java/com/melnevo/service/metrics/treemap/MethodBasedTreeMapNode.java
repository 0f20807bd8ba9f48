package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A node of a treemap whose leaves are methods (e.g. of the test gap treemap). Inner nodes are the directories and
 * files, identified by their uniform paths.
 */
@ExportToJavaScript
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/** The region of the method, or <code>null</code> for directory and file nodes. */
	private final OffsetBasedRegion region;

	/** The name of the method, or <code>null</code> for directory and file nodes. */
	private final String methodName;

	/** The test gap state of the method, or <code>null</code> for directory and file nodes. */
	private final ETestGapState state;

	/** Constructor for the root node. */
	public MethodBasedTreeMapNode() {
		this("", 0);
	}

	/** Constructor for a directory or file node. */
	private MethodBasedTreeMapNode(String uniformPath, double area) {
		super(uniformPath, area);
		this.region = null;
		this.methodName = null;
		this.state = null;
	}

	/** Constructor for a method node. */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			ETestGapState state) {
		super(uniformPath, area);
		this.region = region;
		this.methodName = methodName;
		this.state = state;
	}

	/** @see #region */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** @see #methodName */
	public String getMethodName() {
		return methodName;
	}

	/** @see #state */
	public ETestGapState getState() {
		return state;
	}

	/** {@inheritDoc} Method nodes are named after their method. */
	@Override
	public String getName() {
		if (methodName != null) {
			return methodName;
		}
		return super.getName();
	}

	/**
	 * Returns the node for the given uniform path below the given root, creating the missing directory and file
	 * nodes on the way.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		MethodBasedTreeMapNode current = root;
		StringBuilder path = new StringBuilder();
		for (String segment : uniformPath.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (path.length() > 0) {
				path.append('/');
			}
			path.append(segment);
			MethodBasedTreeMapNode child = findPathChild(current, path.toString());
			if (child == null) {
				child = new MethodBasedTreeMapNode(path.toString(), 0);
				current.addChild(child);
			}
			current = child;
		}
		return current;
	}

	/** Returns the directory or file child of the given node with the given path. */
	private static MethodBasedTreeMapNode findPathChild(MethodBasedTreeMapNode node, String path) {
		for (TreeMapNodeBase<Void> child : node.getChildren()) {
			MethodBasedTreeMapNode methodBasedChild = (MethodBasedTreeMapNode) child;
			if (methodBasedChild.methodName == null && path.equals(methodBasedChild.getId())) {
				return methodBasedChild;
			}
		}
		return null;
	}
}
