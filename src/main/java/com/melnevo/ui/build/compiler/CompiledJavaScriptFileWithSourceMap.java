package com.melnevo.ui.build.compiler;

/** The output of a compilation: the script and its source map. */
public class CompiledJavaScriptFileWithSourceMap {

	/** The compiled script. */
	private final String script;

	/** The source map. */
	private final String sourceMap;

	/** Constructor. */
	public CompiledJavaScriptFileWithSourceMap(String script, String sourceMap) {
		this.script = script;
		this.sourceMap = sourceMap;
	}

	/** @see #script */
	public String getScript() {
		return script;
	}

	/** @see #sourceMap */
	public String getSourceMap() {
		return sourceMap;
	}
}
