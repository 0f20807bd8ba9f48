package com.melnevo.index.issues.model;

import java.io.Serializable;

/**
 * The definition of a custom field of issues (work items) in an external issue tracker or requirements management
 * tool.
 */
public class ExternalToolIssueCustomField implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the field in the external tool. */
	private final String id;

	/** The display name of the field. */
	private final String name;

	/** Whether the field can hold several values. */
	private final boolean multiValued;

	/** The name of the type of the field's values in the external tool, e.g. "string". */
	private final String type;

	/** Constructor. */
	public ExternalToolIssueCustomField(String id, String name, boolean multiValued, String type) {
		this.id = id;
		this.name = name;
		this.multiValued = multiValued;
		this.type = type;
	}

	/** Returns the id of the field in the external tool. */
	public String getId() {
		return id;
	}

	/** Returns the display name of the field. */
	public String getName() {
		return name;
	}

	/** Returns whether the field can hold several values. */
	public boolean isMultiValued() {
		return multiValued;
	}

	/** Returns the name of the type of the field's values. */
	public String getType() {
		return type;
	}
}
