package org.solmerio.lib.simulink.model.datahandler;

import org.solmerio.lib.simulink.model.SimulinkBlock;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The layout of the name label of a block. */
public class LabelLayoutData {

	/** The text of the label. */
	@JsonProperty("text")
	private final String text;

	/** Whether the label is shown (parameter "ShowName"). */
	@JsonProperty("visible")
	private final boolean visible;

	/** Where the label is placed relative to the block (parameter "NamePlacement": "normal" or "alternate"). */
	@JsonProperty("placement")
	private final String placement;

	/** The font of the label. */
	@JsonProperty("font")
	private final FontData font;

	/** Creates the label layout of the block's name. */
	public LabelLayoutData(SimulinkBlock block) {
		this.text = block.getName();
		this.visible = !"off".equals(block.getParameter("ShowName"));
		String namePlacement = block.getParameter("NamePlacement");
		if (namePlacement == null) {
			namePlacement = "normal";
		}
		this.placement = namePlacement;
		this.font = new FontData(block);
	}
}
