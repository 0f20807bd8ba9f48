package com.melnevo.ui.export;

/** Thrown if Java classes cannot be exported to JavaScript type definitions. */
public class ExportTypeException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExportTypeException(String message) {
		super(message);
	}
}
