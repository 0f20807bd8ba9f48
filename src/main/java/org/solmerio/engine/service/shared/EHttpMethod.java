package org.solmerio.engine.service.shared;

/** The HTTP methods supported by services. */
public enum EHttpMethod {

	/** Reads a resource. */
	GET,

	/** Creates or sends data to a resource. */
	POST,

	/** Stores or replaces a resource. */
	PUT,

	/** Deletes a resource. */
	DELETE;

	/**
	 * Returns the method for the given (case-insensitive) method name or
	 * <code>null</code> if the name denotes no supported method.
	 */
	public static EHttpMethod fromName(String name) {
		if (name == null) {
			return null;
		}
		for (EHttpMethod method : values()) {
			if (method.name().equalsIgnoreCase(name.trim())) {
				return method;
			}
		}
		return null;
	}
}
