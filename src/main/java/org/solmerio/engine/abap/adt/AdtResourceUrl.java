package org.solmerio.engine.abap.adt;

import java.net.URI;

/**
 * A link that opens an ABAP object in the ABAP Development Tools (ADT) of Eclipse, e.g.
 * <code>adt://SYS/sap/bc/adt/oo/classes/zcl_example/source/main</code>.
 */
public class AdtResourceUrl {

	/** The URI of the link. */
	private final URI uri;

	/** Constructor. */
	public AdtResourceUrl(URI uri) {
		this.uri = uri;
	}

	/** @see #uri */
	public URI getUri() {
		return uri;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uri.toString();
	}
}
