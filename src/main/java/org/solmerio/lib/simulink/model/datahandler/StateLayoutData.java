package org.solmerio.lib.simulink.model.datahandler;

import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The layout of a Stateflow node, read from its "position" parameter: [x y width height] for states and
 * [x y radius] for junctions.
 */
public class StateLayoutData {

	/** The x coordinate of the left edge. */
	@JsonProperty("x")
	private final int x;

	/** The y coordinate of the top edge. */
	@JsonProperty("y")
	private final int y;

	/** The width. */
	@JsonProperty("width")
	private final int width;

	/** The height. */
	@JsonProperty("height")
	private final int height;

	/** The font of the label. */
	@JsonProperty("font")
	private final FontData font;

	/** Creates the layout of the node. */
	public StateLayoutData(StateflowNodeBase node) {
		String position = node.getParameter("position");
		int[] numbers = BlockLayoutData.parseNumbers(position, 4);
		int count = 0;
		if (position != null) {
			count = position.replaceAll("[\\[\\]]", " ").trim().split("[\\s,;]+").length;
		}
		if (count == 3) {
			// junction: center and radius
			this.x = numbers[0] - numbers[2];
			this.y = numbers[1] - numbers[2];
			this.width = 2 * numbers[2];
			this.height = 2 * numbers[2];
		} else {
			this.x = numbers[0];
			this.y = numbers[1];
			this.width = numbers[2];
			this.height = numbers[3];
		}
		this.font = new FontData(node);
	}
}
