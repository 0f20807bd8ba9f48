/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

import java.util.Map;

/** An option of a Polarion enumeration (e.g. a work item type, status or link role) with its properties. */
public class EnumOption {

	/** The id of the option. */
	private final String id;

	/** The display name of the option. */
	private final String name;

	/** Further properties of the option, e.g. the opposite name of a link role. */
	private final Map<String, String> properties;

	/** Constructor. */
	public EnumOption(String id, String name, Map<String, String> properties) {
		this.id = id;
		this.name = name;
		this.properties = properties;
	}

	/** Returns the id of the option. */
	public String getId() {
		return id;
	}

	/** Returns the display name of the option. */
	public String getName() {
		return name;
	}

	/** Returns the value of the given property, or null if the option has none. */
	public String getProperty(String key) {
		return properties.get(key);
	}
}
