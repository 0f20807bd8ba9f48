/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

/** The value of a custom field of a work item. */
public class Custom {

	/** The id of the custom field. */
	private final String key;

	/** The value of the custom field. */
	private final Object value;

	/** Constructor. */
	public Custom(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	/** Returns the id of the custom field. */
	public String getKey() {
		return key;
	}

	/** Returns the value of the custom field. */
	public Object getValue() {
		return value;
	}
}
