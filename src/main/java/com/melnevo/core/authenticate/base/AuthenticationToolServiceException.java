package com.melnevo.core.authenticate.base;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown when talking to an external authentication tool (GitHub, TFS, ...) fails. */
public class AuthenticationToolServiceException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
