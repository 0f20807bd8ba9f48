package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** A Simulink subsystem block that holds a Stateflow chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart of this block (<code>null</code> until set). */
	private StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(String type, String name) {
		super(type, name);
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Sets the chart. */
	public void setChart(StateflowChart chart) {
		this.chart = chart;
	}
}
