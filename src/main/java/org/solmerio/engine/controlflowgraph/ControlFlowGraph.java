package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The control flow graph of a single method (or lambda, or the top-level code of a file). The
 * root node is the entry of the method; for methods it holds the parameter tokens and the writes
 * of the parameters.
 */
public class ControlFlowGraph {

	/** The name of the method the graph belongs to. */
	private final String methodName;

	/** The shallow entities the graph was built from (the method entity first). */
	private final List<ShallowEntity> entities;

	/** The entry node of the graph. */
	private final ControlFlowNode root;

	/** The global variables (e.g. fields) used by the method. */
	private final Set<String> usedGlobalVariables;

	/**
	 * Creates a graph.
	 *
	 * @param methodName
	 *            the name of the method the graph belongs to.
	 * @param entities
	 *            the shallow entities the graph was built from.
	 * @param root
	 *            the entry node of the graph.
	 * @param usedGlobalVariables
	 *            the global variables (e.g. fields) used by the method.
	 */
	public ControlFlowGraph(String methodName, List<ShallowEntity> entities, ControlFlowNode root,
			Collection<String> usedGlobalVariables) {
		this.methodName = methodName;
		this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
		this.root = root;
		root.markAsRoot();
		this.usedGlobalVariables = Collections.unmodifiableSet(new LinkedHashSet<>(usedGlobalVariables));
	}

	/** Returns the name of the method the graph belongs to. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the shallow entities the graph was built from. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the entry node of the graph. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the global variables (e.g. fields) used by the method. */
	public Set<String> getUsedGlobalVariables() {
		return usedGlobalVariables;
	}

	/**
	 * Returns all nodes reachable from the root in depth-first pre-order, each node once. Nodes of
	 * lambda graphs are not included.
	 */
	public List<ControlFlowNode> listDepthFirst() {
		return listReachableDepthFirst(root);
	}

	/**
	 * Returns all nodes reachable from the given node in depth-first pre-order, each node once.
	 * Successors are visited in the order of their edges.
	 */
	/* package */ static List<ControlFlowNode> listReachableDepthFirst(ControlFlowNode start) {
		List<ControlFlowNode> result = new ArrayList<>();
		Map<ControlFlowNode, Boolean> seen = new IdentityHashMap<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(start);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (seen.put(node, Boolean.TRUE) != null) {
				continue;
			}
			result.add(node);
			List<ControlFlowNode> successors = node.getSuccessors();
			for (int i = successors.size() - 1; i >= 0; i--) {
				if (!seen.containsKey(successors.get(i))) {
					stack.push(successors.get(i));
				}
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CFG of " + methodName + " with " + listDepthFirst().size() + " nodes";
	}
}
