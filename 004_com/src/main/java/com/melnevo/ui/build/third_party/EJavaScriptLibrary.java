package com.melnevo.ui.build.third_party;

/**
 * This enum is used to list the different JavaScript libraries that are part of
 * Melnevo (e.g. jquery, highlightjs) for which we only use the minified code.
 */
public enum EJavaScriptLibrary {

	JQUERY(true, "jquery.min.js"),

	SEMANTIC_UI(true, "semantic_ui.min.js"),

	TOASTR(true, "toastr.min.js"),

	RAPHAEL(false, "raphael.min.js"),

	/* clipboard.js copies text to the clipboard */
	CLIPBOARD_JS(true, "clipboard.min.js"),

	JS_ZIP(false, "jszip.min.js"),

	/* JS library for Markdown rendering */
	REMARKABLE(true, "remarkable.min.js"),

	/**
	 * A library may span several files; all of them share the one includeForEveryPage setting.
	 */
	THREE(false, "three.min.js", "OrbitControls.min.js"),

	/** The jquery flot library and its plugins. */
	FLOT_JQQUERY(true, "jquery.flot.min.js", "JUMFlot.min.js",
			"jquery.flot.axislabels.min.js", "jquery.flot.categories.min.js",
			"jquery.flot.crosshair.min.js", "jquery.flot.dashes.min.js",
			"jquery.flot.gantt.min.js", "jquery.flot.navigate.min.js",
			"jquery.flot.pie.min.js", "jquery.flot.resize.min.js",
			"jquery.flot.selection.min.js", "jquery.flot.stack.min.js",
			"jquery.flot.time.min.js"),

	HIGHLIGHT_JS(true, "highlight.pack.js"),

	/** Provides saveAs. */
	FILE_SAVER(false, "filesaver.js");

	/**
	 * If <code>true</code> then the declared files are included for every page.
	 */
	public final boolean includeForEveryPage;

	/** The names of the JavaScript library files. */
	private final String[] fileNames;

	/** Constructor. */
	private EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
		this.includeForEveryPage = includeForEveryPage;
		this.fileNames = fileNames;
	}

	/** Getter. */
	public String[] getFileNames() {
		// Returns the array held by the enum constant, not a copy, so callers must not modify it.
		return fileNames;
	}
}
