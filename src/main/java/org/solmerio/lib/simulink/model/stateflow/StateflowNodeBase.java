package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/** Base class of the nodes (states and junctions) of a Stateflow chart. */
public abstract class StateflowNodeBase extends SimulinkElementBase {

	/** The Stateflow ID of the node. */
	private final String id;

	/** Constructor. */
	protected StateflowNodeBase(String id) {
		this.id = id;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}
}
