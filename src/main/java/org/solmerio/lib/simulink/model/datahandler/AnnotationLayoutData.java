package org.solmerio.lib.simulink.model.datahandler;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The layout of a text annotation in a Simulink diagram. */
public class AnnotationLayoutData {

	/** The text of the annotation. */
	@JsonProperty("text")
	private final String text;

	/** The x coordinate. */
	@JsonProperty("x")
	private final int x;

	/** The y coordinate. */
	@JsonProperty("y")
	private final int y;

	/** The font of the text. */
	@JsonProperty("font")
	private final FontData font;

	/** Constructor. */
	public AnnotationLayoutData(String text, int x, int y, FontData font) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
	}
}
