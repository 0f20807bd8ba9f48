package com.melnevo.ui.build.compiler;

/** A compiled script together with its source map and the checksum of the sources it was compiled from. */
public class PreCompiledJavaScript {

	/** The compiled script. */
	private final String cachedScript;

	/** The source map of the script. */
	private final String sourceMap;

	/** The checksum of the sources and options the script was compiled from. */
	private final String checksum;

	/** Constructor. */
	public PreCompiledJavaScript(String cachedScript, String sourceMap, String checksum) {
		this.cachedScript = cachedScript;
		this.sourceMap = sourceMap;
		this.checksum = checksum;
	}

	/** @see #cachedScript */
	public String getCachedScript() {
		return cachedScript;
	}

	/** @see #sourceMap */
	public String getSourceMap() {
		return sourceMap;
	}

	/** @see #checksum */
	public String getChecksum() {
		return checksum;
	}
}
