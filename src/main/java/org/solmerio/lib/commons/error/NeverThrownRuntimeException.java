package org.solmerio.lib.commons.error;

/**
 * An exception that is never thrown. It is used as type argument where a generic type asks for an
 * exception type but the code throws none.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor that may not be called. */
	private NeverThrownRuntimeException() {
		throw new UnsupportedOperationException("This exception is never thrown");
	}
}
