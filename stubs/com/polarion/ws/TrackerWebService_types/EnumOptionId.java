/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

/** The id of an option of a Polarion enumeration, e.g. a work item type. */
public class EnumOptionId {

	/** The id of the option. */
	private final String id;

	/** Constructor. */
	public EnumOptionId(String id) {
		this.id = id;
	}

	/** Returns the id of the option. */
	public String getId() {
		return id;
	}
}
