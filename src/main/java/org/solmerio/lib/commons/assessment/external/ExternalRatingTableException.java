package org.solmerio.lib.commons.assessment.external;

/** Thrown when an external rating table can not be read or applied. */
public class ExternalRatingTableException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public ExternalRatingTableException(String message) {
		super(message);
	}
}
