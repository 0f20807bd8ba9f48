package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.datahandler.StateLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The UI data of a node (state or junction) of a Stateflow chart. */
public class StateflowNodeUiData {

	/** The ID of the node (see {@link #extractId(String)}). */
	@JsonProperty("id")
	private final String id;

	/** The ID of the enclosing state, or <code>null</code> for nodes at the top of the chart. */
	@JsonProperty("parentId")
	private final String parentId;

	/** The label of the node (<code>null</code> for junctions). */
	@JsonProperty("label")
	private final String label;

	/** Whether the node is a state (otherwise a junction). */
	@JsonProperty("isState")
	private final boolean isState;

	/** Whether the node is a subchart that can be opened. */
	@JsonProperty("isSubChart")
	private final boolean isSubChart;

	/** The layout of the node. */
	@JsonProperty("layout")
	private final StateLayoutData layout;

	/** Constructor. */
	public StateflowNodeUiData(StateflowNodeBase node, String parentId) {
		this.id = extractId(node.getId());
		this.parentId = parentId;
		this.isState = node instanceof StateflowState;
		if (isState) {
			this.label = ((StateflowState) node).getLabel();
			this.isSubChart = ((StateflowState) node).isSubChart();
		} else {
			this.label = null;
			this.isSubChart = false;
		}
		this.layout = new StateLayoutData(node);
	}

	/**
	 * Extracts the plain ID from a Stateflow ID, i.e. the part after the last "/" or ":" (the complete ID if it
	 * contains neither). The result is unique within a chart.
	 */
	public static String extractId(String stateflowId) {
		if (stateflowId == null) {
			return null;
		}
		int index = Math.max(stateflowId.lastIndexOf('/'), stateflowId.lastIndexOf(':'));
		return stateflowId.substring(index + 1).trim();
	}
}
