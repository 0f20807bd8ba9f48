package org.solmerio.lib.simulink.model.datahandler;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The font of a label, read from the "FontName", "FontSize", "FontWeight" and "FontAngle" parameters. */
public class FontData {

	/** The name of the font (<code>null</code> for the default font). */
	@JsonProperty("name")
	private final String name;

	/** The size of the font in points (-1 for the default size). */
	@JsonProperty("size")
	private final int size;

	/** Whether the font is bold. */
	@JsonProperty("bold")
	private final boolean bold;

	/** Whether the font is italic. */
	@JsonProperty("italic")
	private final boolean italic;

	/** Creates the font data from the parameters of the element. */
	public FontData(SimulinkElementBase element) {
		String fontName = element.getParameter("FontName");
		if ("auto".equals(fontName)) {
			fontName = null;
		}
		this.name = fontName;
		this.size = parseSize(element.getParameter("FontSize"));
		this.bold = "bold".equals(element.getParameter("FontWeight"));
		this.italic = "italic".equals(element.getParameter("FontAngle"));
	}

	/** Parses the font size; -1 if absent or not a number. */
	private static int parseSize(String size) {
		if (size == null) {
			return -1;
		}
		try {
			return (int) Double.parseDouble(size.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
