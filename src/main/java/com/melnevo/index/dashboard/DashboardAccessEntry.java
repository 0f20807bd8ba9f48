package com.melnevo.index.dashboard;

import java.io.Serializable;

/**
 * Grants a user, a group or the members of a project (identified by name) a right on a dashboard.
 */
public class DashboardAccessEntry implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the user, group or project. */
	public String userOrGroup;

	/** The granted right. */
	public EDashboardAccessRight accessRight;
}
