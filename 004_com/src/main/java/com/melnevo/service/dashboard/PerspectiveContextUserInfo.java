package com.melnevo.service.dashboard;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.service.permissions.PermissionSummary;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Information about the user for the client. */
@ExportToJavaScript
public class PerspectiveContextUserInfo {
	/** The Melnevo user. */
	public final User currentUser;

	/**
	 * Global stored options of the user, mapped by their id's.
	 */
	public final Map<String, IOption> userOptions;

	/** The permission summary of the user for Melnevo. */
	public final PermissionSummary permissionSummary;

	/** The allowed perspective page identifiers. */
	public final List<String> allowedPerspectivePageNames;

	/** Constructor. */
	public PerspectiveContextUserInfo(User currentUser, Map<String, IOption> userOptions,
									  List<String> allowedPerspectivePageNames, PermissionSummary permissionSummary) {
		// All four values are stored as passed in, with no null checks. The map and list are
		// shared with the caller, so later changes by the caller show up here.
		this.currentUser = currentUser;
		this.userOptions = userOptions;
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.permissionSummary = permissionSummary;
	}

}
