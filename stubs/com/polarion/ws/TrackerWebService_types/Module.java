/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

/** A Polarion document (module) that holds work items. */
public class Module {

	/** The id of the module. */
	private final String id;

	/** The folder (space) that holds the module. */
	private final String moduleFolder;

	/** Constructor. */
	public Module(String id, String moduleFolder) {
		this.id = id;
		this.moduleFolder = moduleFolder;
	}

	/** Returns the id of the module. */
	public String getId() {
		return id;
	}

	/** Returns the folder (space) that holds the module. */
	public String getModuleFolder() {
		return moduleFolder;
	}
}
