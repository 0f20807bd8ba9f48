package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/** A transition between two nodes of a Stateflow chart. The source is <code>null</code> for default transitions. */
public class StateflowTransition extends SimulinkElementBase {

	/** The Stateflow ID of the transition. */
	private final String id;

	/** The source node (<code>null</code> for a default transition). */
	private final StateflowNodeBase src;

	/** The destination node. */
	private final StateflowNodeBase dst;

	/** Constructor. */
	public StateflowTransition(String id, StateflowNodeBase src, StateflowNodeBase dst) {
		this.id = id;
		this.src = src;
		this.dst = dst;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** Returns the source node or <code>null</code>. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node or <code>null</code>. */
	public StateflowNodeBase getDst() {
		return dst;
	}
}
