package com.melnevo.ui.build.compiler;

import java.io.File;

/**
 * Configuration for distribution builds of scripts other than the main one: simple optimizations with all checks,
 * which is considerably faster than advanced optimizations.
 */
public class FastDistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/** Constructor. */
	public FastDistClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		super(instrumentForCoverage, reportFolder);
	}
}
