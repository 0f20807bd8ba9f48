package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;

import java.io.File;

/**
 * Configuration for the developer mode: the scripts are compiled on each request, so only whitespace is removed and
 * the code is pretty printed; no checks run.
 */
public class DevClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/** Constructor. */
	public DevClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		super(instrumentForCoverage, reportFolder, CompilationLevel.WHITESPACE_ONLY);
	}

	/** {@inheritDoc} */
	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		compilerOptions.setLanguageIn(CompilerOptions.LanguageMode.ECMASCRIPT_2017);
		compilerOptions.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);
		compilerOptions.setPrettyPrint(true);
		compilerOptions.setRewritePolyfills(true);
	}
}
