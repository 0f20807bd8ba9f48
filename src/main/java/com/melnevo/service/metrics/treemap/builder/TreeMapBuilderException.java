package com.melnevo.service.metrics.treemap.builder;

/** Thrown if a treemap cannot be built. */
public class TreeMapBuilderException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		super(message);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
