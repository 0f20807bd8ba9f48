package com.melnevo.ui.build.compiler;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown when the Closure compiler reports errors in the compiled JavaScript. */
public class CompilationException extends SolmeRioException {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CompilationException(String message) {
		super(message);
	}
}
