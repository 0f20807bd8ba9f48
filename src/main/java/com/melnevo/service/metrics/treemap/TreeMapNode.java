package com.melnevo.service.metrics.treemap;

import java.awt.Color;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A node of a metric treemap: besides its area it has a color and a text (e.g. the value that determined the color)
 * shown in the UI.
 */
@ExportToJavaScript
public class TreeMapNode extends TreeMapNodeBase<Void> {

	/** The text shown for the node. */
	private final String text;

	/** The color of the node as HTML color (e.g. #ff0000), or <code>null</code> if it has none. */
	private final String color;

	/** Constructor. */
	public TreeMapNode(String id, double area, String text, Color color) {
		super(id, area);
		this.text = text;
		this.color = toHtmlColor(color);
	}

	/** @see #text */
	public String getText() {
		return text;
	}

	/** @see #color */
	public String getColor() {
		return color;
	}

	/** Converts the given color to an HTML color. */
	private static String toHtmlColor(Color color) {
		if (color == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
