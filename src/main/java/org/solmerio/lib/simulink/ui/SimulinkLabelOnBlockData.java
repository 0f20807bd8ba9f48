package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.datahandler.FontData;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The text shown on a block, e.g. the gain of a Gain block, the value of a Constant or the port number of an Inport
 * or Outport.
 */
public class SimulinkLabelOnBlockData {

	/** The text. */
	@JsonProperty("text")
	private final String text;

	/** The font of the text. */
	@JsonProperty("font")
	private final FontData font;

	/** Constructor. */
	private SimulinkLabelOnBlockData(String text, FontData font) {
		this.text = text;
		this.font = font;
	}

	/** Creates the label for the block, or returns <code>null</code> if the block shows no text. */
	public static SimulinkLabelOnBlockData create(SimulinkBlock block) {
		String text = null;
		if (block.isOfType("Gain")) {
			text = block.getParameter("Gain");
		} else if (block.isOfType("Constant")) {
			text = block.getParameter("Value");
		} else if (block.isOfType("Inport") || block.isOfType("Outport")) {
			text = block.getParameter("Port");
		} else if (block.isOfType("RelationalOperator") || block.isOfType("Logic")) {
			text = block.getParameter("Operator");
		} else if (block.isOfType("Sum")) {
			text = block.getParameter("Inputs");
		}
		if (text == null) {
			return null;
		}
		return new SimulinkLabelOnBlockData(text, new FontData(block));
	}
}
