package org.solmerio.lib.commons.resources;

/** Thrown when a {@link Resource} can not be read. */
public class ResourceException extends RuntimeException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	private ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception for a resource that could not be loaded. */
	public static ResourceException newLoadFailed(Resource resource, Throwable cause) {
		return new ResourceException("Could not load resource " + resource.getAbsolutePath() + ": " + cause.getMessage(),
				cause);
	}
}
