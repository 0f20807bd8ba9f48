package com.melnevo.service.metrics.treemap;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A treemap that shows only the elements that match a filter (e.g. a search), together with the number of matching
 * elements and a legend of the colors used.
 */
@ExportToJavaScript
public class FilteredTreeMapWrapper {

	/** The treemap. */
	private final TreeMapNode treemap;

	/** The number of elements that match the filter. */
	private final int numberOfMatches;

	/** The colors of the legend (HTML colors) by legend text. */
	private Map<String, String> colorHashByLegendText = new HashMap<>();

	/** Constructor. */
	public FilteredTreeMapWrapper(TreeMapNode treemap, int numberOfMatches) {
		this.treemap = treemap;
		this.numberOfMatches = numberOfMatches;
	}

	/** @see #treemap */
	public TreeMapNode getTreemap() {
		return treemap;
	}

	/** @see #numberOfMatches */
	public int getNumberOfMatches() {
		return numberOfMatches;
	}

	/** @see #colorHashByLegendText */
	public Map<String, String> getColorHashByLegendText() {
		return colorHashByLegendText;
	}

	/** @see #colorHashByLegendText */
	public void setColorHashByLegendText(Map<String, String> colorHashByLegendText) {
		this.colorHashByLegendText = new HashMap<>(colorHashByLegendText);
	}
}
