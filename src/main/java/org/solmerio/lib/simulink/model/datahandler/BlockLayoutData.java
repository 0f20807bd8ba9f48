package org.solmerio.lib.simulink.model.datahandler;

import org.solmerio.lib.simulink.model.SimulinkBlock;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The layout of a block: its position and size, orientation and colors. */
public class BlockLayoutData {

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

	/** The orientation (parameter "Orientation": "right", "left", "up" or "down"). */
	@JsonProperty("orientation")
	private final String orientation;

	/** The foreground color (parameter "ForegroundColor"). */
	@JsonProperty("foregroundColor")
	private final String foregroundColor;

	/** The background color (parameter "BackgroundColor"). */
	@JsonProperty("backgroundColor")
	private final String backgroundColor;

	/** Creates the layout from the parameters of the block ("Position" is [left, top, right, bottom]). */
	public BlockLayoutData(SimulinkBlock block) {
		int[] position = parseNumbers(block.getParameter("Position"), 4);
		this.x = position[0];
		this.y = position[1];
		this.width = position[2] - position[0];
		this.height = position[3] - position[1];
		this.orientation = valueOrDefault(block.getParameter("Orientation"), "right");
		this.foregroundColor = valueOrDefault(block.getParameter("ForegroundColor"), "black");
		this.backgroundColor = valueOrDefault(block.getParameter("BackgroundColor"), "white");
	}

	/** Returns the value or the default if the value is <code>null</code>. */
	private static String valueOrDefault(String value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Parses a MATLAB vector such as "[10, 20, 40, 50]" into the given number of integers (missing or invalid entries
	 * are 0).
	 */
	/* package */ static int[] parseNumbers(String vector, int count) {
		int[] numbers = new int[count];
		if (vector == null) {
			return numbers;
		}
		String[] parts = vector.replaceAll("[\\[\\]]", " ").trim().split("[\\s,;]+");
		for (int i = 0; i < count && i < parts.length; i++) {
			try {
				numbers[i] = (int) Math.round(Double.parseDouble(parts[i]));
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
		return numbers;
	}
}
