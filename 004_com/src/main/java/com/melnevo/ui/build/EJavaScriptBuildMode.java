package com.melnevo.ui.build;

/**
 * Defines several possible modes to build JavaScript code. This can be set via the compile properties (see
 * {@link JavaScriptManager#COMPILE_PROPERTIES_WORKDIR_PATH}) by setting the value of the property "javaScriptBuildMode"
 * to the name of one of the enum's values.
 */
public enum EJavaScriptBuildMode {

	/**
	 * This will directly serve the JavaScript files to the browser. This mode will run without any compilation and is
	 * thus the fastest to start up, but slow at loading all of the JavaScript. This mode should only be used if tests
	 * don't require good browser performance.
	 */
	DEV,

	/**
	 * This will compile the JavaScript using the closure library but without any optimization. This produces one large
	 * pre-compiled JavaScript instead of loading of the single files, but doesn't include any optimizations and thus
	 * runs very long.
	 */
	SIMPLE,

	/**
	 * This will compile the JavaScript using the closure library with a couple of optimizations. This produces a small
	 * sized and efficiently running JavaScript, but takes very long.
	 */
	DIST_FAST,

	/**
	 * This will compile the JavaScript using the closure library with a large amount of optimizations. This produces
	 * the smallest sized and most efficiently running JavaScript, but takes very long.
	 */
	DIST
}
