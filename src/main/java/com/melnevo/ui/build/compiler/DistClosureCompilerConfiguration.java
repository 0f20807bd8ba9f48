package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;

import java.io.File;

/**
 * Configuration for the full distribution build: advanced optimizations, with the additional style checks reported
 * as warnings.
 */
public class DistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/** Constructor. */
	public DistClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		super(instrumentForCoverage, reportFolder, CompilationLevel.ADVANCED_OPTIMIZATIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected CheckLevel getWarningGroupsLevel() {
		return CheckLevel.WARNING;
	}
}
