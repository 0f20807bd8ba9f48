package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The UI data of a transition of a Stateflow chart. */
public class StateflowTransitionUiData {

	/** The ID of the transition (see {@link StateflowNodeUiData#extractId(String)}). */
	@JsonProperty("id")
	private final String id;

	/** The ID of the source node, or <code>null</code> for default transitions. */
	@JsonProperty("srcId")
	private final String srcId;

	/** The ID of the destination node. */
	@JsonProperty("dstId")
	private final String dstId;

	/** The label of the transition (condition and actions). */
	@JsonProperty("label")
	private final String label;

	/** Constructor. */
	public StateflowTransitionUiData(StateflowTransition transition) {
		this.id = StateflowNodeUiData.extractId(transition.getId());
		String src = null;
		if (transition.getSrc() != null) {
			src = StateflowNodeUiData.extractId(transition.getSrc().getId());
		}
		this.srcId = src;
		String dst = null;
		if (transition.getDst() != null) {
			dst = StateflowNodeUiData.extractId(transition.getDst().getId());
		}
		this.dstId = dst;
		this.label = transition.getParameter("labelString");
	}
}
