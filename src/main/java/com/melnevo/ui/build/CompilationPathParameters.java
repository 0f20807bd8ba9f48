package com.melnevo.ui.build;

import java.io.File;

/**
 * The folders of a JavaScript compilation outside the server: the JavaScript sources, the generated typedef files,
 * the resources and the folder that receives the compiled scripts.
 */
public class CompilationPathParameters {

	/** The folder holding the JavaScript sources (and Closure templates). */
	private final File sourcesDirectory;

	/** The folder holding the generated typedef files. */
	private final File generatedTypedefsDirectory;

	/** The folder holding the compiled scripts (the JavaScript cache). */
	private final File javaScriptCacheDirectory;

	/** Constructor. The resources folder is the parent of the other output folders and needs no own handling. */
	public CompilationPathParameters(File sourcesDirectory, File generatedTypedefsDirectory, File resourcesDirectory,
			File javaScriptCacheDirectory) {
		this.sourcesDirectory = sourcesDirectory;
		this.generatedTypedefsDirectory = generatedTypedefsDirectory;
		this.javaScriptCacheDirectory = javaScriptCacheDirectory;
	}

	/** @see #sourcesDirectory */
	public File getSourcesDirectory() {
		return sourcesDirectory;
	}

	/** @see #generatedTypedefsDirectory */
	public File getGeneratedTypedefsDirectory() {
		return generatedTypedefsDirectory;
	}

	/** @see #javaScriptCacheDirectory */
	public File getJavaScriptCacheDirectory() {
		return javaScriptCacheDirectory;
	}
}
