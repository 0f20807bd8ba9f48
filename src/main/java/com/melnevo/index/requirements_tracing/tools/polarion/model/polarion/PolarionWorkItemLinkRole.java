package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.io.Serializable;

/**
 * A role of links between Polarion work items, e.g. "verifies", with its name in both directions.
 */
public class PolarionWorkItemLinkRole implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the role in Polarion. */
	private final String id;

	/** The name of the role, seen from the linking work item. */
	private final String name;

	/** The name of the role, seen from the linked work item. */
	private final String oppositeName;

	/** Constructor. */
	public PolarionWorkItemLinkRole(String id, String name, String oppositeName) {
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	/** Returns the id of the role in Polarion. */
	public String getId() {
		return id;
	}

	/** Returns the name of the role, seen from the linking work item. */
	public String getName() {
		return name;
	}

	/** Returns the name of the role, seen from the linked work item. */
	public String getOppositeName() {
		return oppositeName;
	}
}
