package com.melnevo.index.issues;

import java.io.Serializable;

/**
 * A custom field that an issue tracker offers for its issues, as read from the tracker when a connector is
 * validated: its id in the tracker, its display name and whether its values are users.
 */
public class IssueCustomField implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the field in the issue tracker. */
	private final String id;

	/** The display name of the field. */
	private final String name;

	/** Whether the values of the field are users. */
	private final boolean user;

	/** Constructor. */
	public IssueCustomField(String id, String name, boolean user) {
		this.id = id;
		this.name = name;
		this.user = user;
	}

	/** Returns the id of the field in the issue tracker. */
	public String getId() {
		return id;
	}

	/** Returns the display name of the field. */
	public String getName() {
		return name;
	}

	/** Returns whether the values of the field are users. */
	public boolean isUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
