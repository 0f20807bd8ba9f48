package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.io.Serializable;

/**
 * A type of Polarion work items, e.g. requirement, with the abbreviation used in the names of its work items.
 */
public class PolarionWorkItemType implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the type in Polarion. */
	private final String id;

	/** The name of the type. */
	private final String name;

	/** The abbreviation of the type. */
	private final String abbreviation;

	/** Constructor. */
	public PolarionWorkItemType(String id, String name, String abbreviation) {
		this.id = id;
		this.name = name;
		this.abbreviation = abbreviation;
	}

	/** Returns the id of the type in Polarion. */
	public String getId() {
		return id;
	}

	/** Returns the name of the type. */
	public String getName() {
		return name;
	}

	/** Returns the abbreviation of the type. */
	public String getAbbreviation() {
		return abbreviation;
	}
}
