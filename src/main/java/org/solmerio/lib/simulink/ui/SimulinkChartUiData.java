package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The UI data of a Stateflow chart (or the sub viewer of a subchart): all nodes, including those nested in states
 * (but not the content of subcharts), and all transitions.
 */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes. */
	@JsonProperty("nodes")
	private final List<StateflowNodeUiData> nodes = new ArrayList<>();

	/** The transitions. */
	@JsonProperty("transitions")
	private final List<StateflowTransitionUiData> transitions = new ArrayList<>();

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		super(chart.getResolvedId(), getLastName(chart.getResolvedId()));
		addNodes(chart.getNodes(), null);
		for (StateflowTransition transition : SimulinkUtils.getAllTransitions(chart)) {
			transitions.add(new StateflowTransitionUiData(transition));
		}
	}

	/** Returns the last element of a Simulink ID (the ID itself if it cannot be split). */
	private static String getLastName(String id) {
		List<String> names = SimulinkUtils.splitSimulinkId(id);
		if (names.isEmpty()) {
			return id;
		}
		return names.get(names.size() - 1);
	}

	/** Adds the given nodes and the nodes nested in them. */
	private void addNodes(List<StateflowNodeBase> chartNodes, String parentId) {
		for (StateflowNodeBase node : chartNodes) {
			StateflowNodeUiData nodeData = new StateflowNodeUiData(node, parentId);
			nodes.add(nodeData);
			if (node instanceof StateflowState) {
				addNodes(((StateflowState) node).getNodes(), StateflowNodeUiData.extractId(node.getId()));
			}
		}
	}
}
