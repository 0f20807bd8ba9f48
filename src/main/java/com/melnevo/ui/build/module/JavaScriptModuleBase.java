package com.melnevo.ui.build.module;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A module that contributes JavaScript files to the JavaScript build, and optionally a compiled script of its own.
 * Modules are instantiated reflectively and need a public no-argument constructor.
 */
public abstract class JavaScriptModuleBase {

	/** Returns the compiled script this module defines, if any. */
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.empty();
	}

	/** Returns the files contributed by this module. */
	public abstract List<JavaScriptFile> obtainFiles() throws SolmeRioException;
}
