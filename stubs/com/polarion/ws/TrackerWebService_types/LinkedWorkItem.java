/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

/** A link from a work item to another one. */
public class LinkedWorkItem {

	/** The role of the link. */
	private final EnumOptionId role;

	/** The URI of the linked work item. */
	private final String workItemURI;

	/** Constructor. */
	public LinkedWorkItem(EnumOptionId role, String workItemURI) {
		this.role = role;
		this.workItemURI = workItemURI;
	}

	/** Returns the role of the link. */
	public EnumOptionId getRole() {
		return role;
	}

	/** Returns the URI of the linked work item. */
	public String getWorkItemURI() {
		return workItemURI;
	}
}
