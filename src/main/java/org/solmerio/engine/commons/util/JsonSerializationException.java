package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown when an object can not be written to or read from JSON. */
public class JsonSerializationException extends SolmeRioException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message and the exception that caused this one. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
