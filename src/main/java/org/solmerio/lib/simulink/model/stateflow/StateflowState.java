package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A state of a Stateflow chart. A state contains nodes and transitions. A subchart state shows its content in its
 * own sub viewer chart instead.
 */
public class StateflowState extends StateflowNodeBase {

	/** The nodes directly contained in this state. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The transitions directly contained in this state. */
	private final List<StateflowTransition> transitions = new ArrayList<>();

	/** The sub viewer chart if this state is a subchart, otherwise <code>null</code>. */
	private StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(String id) {
		super(id);
	}

	/** Returns the label of the state (parameter "labelString"). */
	public String getLabel() {
		return getParameter("labelString");
	}

	/**
	 * Returns the name of the state, i.e. the first line of the label without a trailing slash (the remainder of the
	 * label holds the actions).
	 */
	public String getName() {
		String label = getLabel();
		if (label == null) {
			return null;
		}
		String name = label.split("\\R", 2)[0].trim();
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1).trim();
		}
		return name;
	}

	/** Returns the nodes directly contained in this state. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Adds a node. */
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Returns the transitions directly contained in this state. */
	public List<StateflowTransition> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/** Adds a transition. */
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
	}

	/** Returns whether this state is a subchart. */
	public boolean isSubChart() {
		return subViewer != null;
	}

	/** Returns the sub viewer chart of a subchart state, otherwise <code>null</code>. */
	public StateflowChart getSubViewer() {
		return subViewer;
	}

	/** Sets the sub viewer chart, which makes this state a subchart. */
	public void setSubViewer(StateflowChart subViewer) {
		this.subViewer = subViewer;
	}
}
