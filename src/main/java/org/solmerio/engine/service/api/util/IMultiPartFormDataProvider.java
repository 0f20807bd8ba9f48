package org.solmerio.engine.service.api.util;

import java.util.Optional;

/** Gives access to the multi-part form data of a request. */
public interface IMultiPartFormDataProvider {

	/**
	 * Returns the (first) value of the form data part with the given name, if
	 * present.
	 */
	Optional<String> getParameter(String name);
}
