package com.melnevo.ui.build;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A list of the used JavaScript libraries.
 */
@ExportToJavaScript
public enum EJavaScriptLibrary {

	/**
     * Used in every page.
     */
	JQUERY(true, "jquery.min.js"),

	/**
     * Used in every page.
     */
	SEMANTIC_UI(true, "semantic_ui.min.js"),

	/**
     * Used in every page.
     */
	TOASTR(true, "toastr.min.js"),

	/**
	 * Libraries passed false are loaded only by the individual pages that need them.
	 */
	RAPHAEL(false, "raphael.min.js"),

	/**
     * Used in every page.
     */
	CLIPBOARD_JS(true, "clipboard.min.js"),

	JS_ZIP(false, "jszip.min.js"),

	/**
     * Used in every page.
     */
	REMARKABLE(true, "remarkable.min.js"),

    /**
     * One constant may bundle several files, kept in the order given here.
     */
    THREE(false, "three.min.js", "OrbitControls.min.js"),

	/**
     * Used in every page.
     */
	FLOT_JQQUERY(true, "jquery.flot.min.js", "JUMFlot.min.js", "jquery.flot.axislabels.min.js",
			"jquery.flot.categories.min.js", "jquery.flot.crosshair.min.js", "jquery.flot.dashes.min.js",
			"jquery.flot.gantt.min.js", "jquery.flot.navigate.min.js", "jquery.flot.pie.min.js",
			"jquery.flot.resize.min.js", "jquery.flot.selection.min.js", "jquery.flot.stack.min.js",
			"jquery.flot.time.min.js"),

	/**
	 * Highlights the code snippets by language.
	 */
	HIGHLIGHT_JS(true, "highlight.pack.js"),

	FILE_SAVER(false, "filesaver.js");

	/**
     * Indicates whether this library should be included in every service page or only for individual ones.
     */
	public final boolean includeForEveryPage;

	private final String[] fileNames;

	private EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
		this.includeForEveryPage = includeForEveryPage;
		this.fileNames = fileNames;
	}

	/** Returns the filename(s) of this library. */
	public String[] getFileNames() {
		// Returns the internal array itself, so callers must not modify it.
		return fileNames;
	}

}
