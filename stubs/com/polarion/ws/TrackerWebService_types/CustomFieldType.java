/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

import javax.xml.namespace.QName;

/** The definition of a custom field of a work item type. */
public class CustomFieldType {

	/** The id of the custom field. */
	private final String id;

	/** The display name of the custom field. */
	private final String name;

	/** The XML type of the field's values. */
	private final QName type;

	/** Constructor. */
	public CustomFieldType(String id, String name, QName type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/** Returns the id of the custom field. */
	public String getId() {
		return id;
	}

	/** Returns the display name of the custom field. */
	public String getName() {
		return name;
	}

	/** Returns the XML type of the field's values. */
	public QName getType() {
		return type;
	}
}
