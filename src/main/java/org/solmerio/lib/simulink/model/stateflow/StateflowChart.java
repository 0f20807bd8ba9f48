package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/**
 * A Stateflow chart (or the sub viewer of a subchart state) with its top level nodes and transitions.
 */
public class StateflowChart extends SimulinkElementBase {

	/** The Stateflow ID of the chart. */
	private final String id;

	/** The resolved ID: the Simulink path of the chart block, followed by the labels of enclosing subcharts. */
	private final String resolvedId;

	/** The top level nodes. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The top level transitions. */
	private final List<StateflowTransition> transitions = new ArrayList<>();

	/** Constructor. */
	public StateflowChart(String id, String resolvedId) {
		this.id = id;
		this.resolvedId = resolvedId;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** Returns the resolved ID. */
	public String getResolvedId() {
		return resolvedId;
	}

	/** Returns the top level nodes. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Adds a top level node. */
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Returns the top level transitions. */
	public List<StateflowTransition> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/** Adds a top level transition. */
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
	}

	/**
	 * Returns the state with the given name (see {@link StateflowState#getName()}) within this chart, searching
	 * nested states but not sub viewers; <code>null</code> if none.
	 */
	public StateflowState getStateByLabel(String label) {
		return findState(nodes, label);
	}

	/** Searches the given nodes and their nested states for a state with the given name. */
	private static StateflowState findState(List<StateflowNodeBase> nodes, String label) {
		for (StateflowNodeBase node : nodes) {
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				if (label.equals(state.getName())) {
					return state;
				}
				StateflowState nested = findState(state.getNodes(), label);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}
}
