package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

/**
 * A node of a control flow graph. A node usually stands for a single statement (or the condition
 * of a branching statement) and knows its tokens, the variables it reads and writes, its
 * predecessors and successors, and the graphs of lambdas declared in it. Synthetic nodes (e.g. a
 * join or exit node) have no source counterpart.
 */
public class ControlFlowNode {

	/**
	 * Returns the children of a node in a spanning tree of the graph, for use with tree walkers such
	 * as <code>VisitorUtils.listAllDepthFirst</code>. Walking from the root of a graph with this
	 * function visits every node reachable from the root exactly once, even though the graph may
	 * contain cycles and joins. The spanning tree is recomputed whenever the function is applied to
	 * the root of a graph, so walks should start at the root.
	 */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> WALKER = node -> {
		if (node.root) {
			node.computeSpanningTree();
		}
		return node.getSpanningTreeChildren();
	};

	/** The tokens of the node. */
	private final List<IToken> tokens;

	/** Whether the node has no counterpart in the source code. */
	private final boolean synthetic;

	/** The variables read, written and dereferenced by the node. */
	private final ReadWriteInfo readWriteInfo = new ReadWriteInfo();

	/** The condition of the node, or <code>null</code> if the node does not branch. */
	private Condition condition;

	/** The predecessors of the node in the order the edges were added. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** The successors of the node in the order the edges were added. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The control flow graphs of lambdas declared in this node. */
	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** Whether this node is the root of a graph. Set by {@link ControlFlowGraph}. */
	private boolean root;

	/** The parent in the last computed spanning tree, <code>null</code> for the root. */
	private ControlFlowNode spanningTreeParent;

	/** Creates a node for the given tokens that is not synthetic. */
	public ControlFlowNode(List<IToken> tokens) {
		this(tokens, false);
	}

	/** Creates a node for the given tokens. */
	public ControlFlowNode(List<IToken> tokens, boolean synthetic) {
		this.tokens = Collections.unmodifiableList(new ArrayList<>(tokens));
		this.synthetic = synthetic;
	}

	/** Creates a synthetic node without tokens. */
	public static ControlFlowNode createSynthetic() {
		return new ControlFlowNode(Collections.emptyList(), true);
	}

	/** Returns the tokens of the node. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether the node has no counterpart in the source code. */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** Returns the variables read, written and dereferenced by the node. */
	public ReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the condition of the node, or <code>null</code> if the node does not branch. */
	public Condition getCondition() {
		return condition;
	}

	/** Sets the condition of the node. */
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	/** Returns the predecessors of the node. */
	public List<ControlFlowNode> getPredecessors() {
		return Collections.unmodifiableList(predecessors);
	}

	/** Returns the successors of the node. */
	public List<ControlFlowNode> getSuccessors() {
		return Collections.unmodifiableList(successors);
	}

	/**
	 * Adds an edge from this node to the given successor, updating the predecessors of the
	 * successor as well. Adding an existing edge again has no effect.
	 */
	public void addSuccessor(ControlFlowNode successor) {
		if (successors.contains(successor)) {
			return;
		}
		successors.add(successor);
		successor.predecessors.add(this);
	}

	/** Returns the control flow graphs of lambdas declared in this node. */
	public List<ControlFlowGraph> getLambdas() {
		return Collections.unmodifiableList(lambdas);
	}

	/** Adds the control flow graph of a lambda declared in this node. */
	public void addLambda(ControlFlowGraph lambda) {
		lambdas.add(lambda);
	}

	/** Marks this node as the root of a graph. */
	/* package */ void markAsRoot() {
		root = true;
	}

	/**
	 * Computes a depth-first spanning tree of all nodes reachable from this node and stores it in
	 * the {@link #spanningTreeParent} fields.
	 */
	private void computeSpanningTree() {
		List<ControlFlowNode> reachable = ControlFlowGraph.listReachableDepthFirst(this);
		for (ControlFlowNode node : reachable) {
			node.spanningTreeParent = null;
		}
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(this);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			for (ControlFlowNode successor : node.successors) {
				if (successor != this && successor.spanningTreeParent == null) {
					successor.spanningTreeParent = node;
					stack.push(successor);
				}
			}
		}
	}

	/** Returns the successors whose parent in the last computed spanning tree is this node. */
	private List<ControlFlowNode> getSpanningTreeChildren() {
		List<ControlFlowNode> children = new ArrayList<>();
		for (ControlFlowNode successor : successors) {
			if (successor.spanningTreeParent == this) {
				children.add(successor);
			}
		}
		return children;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (synthetic) {
			return "<synthetic>";
		}
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
