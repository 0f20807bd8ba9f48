package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This shared bean contains information about visually relevant elements of a
 * simulink model, i.e. UIDs of blocks and stateflow nodes.
 */
public class SimulinkModelInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The name of the model. */
	private final String modelName;

	/** The IDs of all elements that have visual representations. */
	private final List<String> blockIds = new ArrayList<>();

	/** Constructor. */
	public SimulinkModelInfo(SimulinkModel model) {
		this.modelName = model.getName();
		blockIds.addAll(CollectionUtils.map(SimulinkUtils.listBlocksDepthFirst(model),
				SimulinkElementBase::getId));
		// Models without a Stateflow machine contribute only their block IDs.
		if (model.getStateflowMachine() != null) {
			for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
				listChartElements(chart);
			}
		}
		// Sorting makes the order independent of traversal. It is plain string order, so "10"
		// sorts before "9".
		Collections.sort(blockIds);
	}

	/** Lists relevant IDs of a chart and adds them to {@link #blockIds} */
	private void listChartElements(StateflowChart chart) {
		listNodes(chart, chart.getNodes());
		for (StateflowTransition t : SimulinkUtils.getAllTransitions(chart)) {
			// Transition IDs take the form "<chart resolved ID>/<extracted ID>", the same scheme
			// as the node IDs.
			blockIds.add(chart.getResolvedId() + "/" + StateflowNodeUiData.extractId(t.getId()));
		}
	}

	/** Lists relevant IDs of a list of nodes. */
	private void listNodes(StateflowChart chart, Collection<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			blockIds.add(chart.getResolvedId() + "/" + StateflowNodeUiData.extractId(node.getId()));
			if (node instanceof StateflowState) {
				// Nested states are walked recursively. A subchart goes through listChartElements,
				// so its transitions are added under the subchart's own resolved ID.
				listNodes(chart, ((StateflowState) node).getNodes());
				if (((StateflowState) node).isSubChart()) {
					listChartElements(((StateflowState) node).getSubViewer());
				}
			}
		}

	}

	/** Getter for the model name. */
	public String getModelName() {
		return modelName;
	}

	/** Getter for the IDs of all simulink block IDs. */
	public List<String> getBlockIds() {
		// This returns the internal mutable list, so callers that modify it change this object.
		return blockIds;
	}

}
