package com.melnevo.index.dataflow;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;

/**
 * The result of a data flow analysis of one control flow graph: the facts (lattice values) computed for each
 * variable at each node of the graph.
 *
 * @param <K>
 *            the type of the variables (keys) the facts are computed for
 * @param <V>
 *            the type of the facts (lattice values)
 */
public class DataflowAnalysisResult<K, V> {

	/** The analyzed control flow graph. */
	private final ControlFlowGraph controlFlowGraph;

	/** The computed facts. */
	private final Facts<K, V> facts;

	/** Constructor. */
	public DataflowAnalysisResult(ControlFlowGraph controlFlowGraph, Facts<K, V> facts) {
		this.controlFlowGraph = controlFlowGraph;
		this.facts = facts;
	}

	/** Returns the analyzed control flow graph. */
	public ControlFlowGraph getControlFlowGraph() {
		return controlFlowGraph;
	}

	/** Returns the computed facts. */
	public Facts<K, V> getFacts() {
		return facts;
	}

	/**
	 * The facts of a data flow analysis: for each control flow node (by identity) the value of each variable at that
	 * node.
	 *
	 * @param <K>
	 *            the type of the variables
	 * @param <V>
	 *            the type of the values
	 */
	public static class Facts<K, V> {

		/** The values by node and variable. */
		private final Map<ControlFlowNode, Map<K, V>> valuesByNode = new IdentityHashMap<>();

		/** Sets the value of the variable at the node. */
		public void setValue(ControlFlowNode node, K variable, V value) {
			valuesByNode.computeIfAbsent(node, key -> new HashMap<>()).put(variable, value);
		}

		/** Returns the value of the variable at the node, or <code>null</code> if none was computed. */
		public V getValue(ControlFlowNode node, K variable) {
			Map<K, V> values = valuesByNode.get(node);
			if (values == null) {
				return null;
			}
			return values.get(variable);
		}
	}
}
