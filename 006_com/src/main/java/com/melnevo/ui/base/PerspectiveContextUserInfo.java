package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.service.permissions.PermissionSummary;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about a user.
 *
 * @see PerspectiveContext
 */
@ExportToJavaScript
public class PerspectiveContextUserInfo {

	/** Currently logged in user. */
	@JsonProperty("currentUser")
	public final User currentUser;

	/** Whether the current logged in user is an admin. */
	@JsonProperty("isAdmin")
	public final boolean isAdmin;

	/** The user options for the current user. */
	@JsonProperty("userOptions")
	public final Map<String, IOption> userOptions;

	/** The system wide permission grants to the current user. */
	@JsonProperty("permissionSummary")
	public final PermissionSummary permissionSummary;

	/** Perspectives that the user is allowed to access. */
	@JsonProperty("allowedPerspectivePageNames")
	public final List<String> allowedPerspectivePageNames;

	/** Constructor. */
	public PerspectiveContextUserInfo(User currentUser, Map<String, IOption> userOptions,
									  List<String> allowedPerspectivePageNames, PermissionSummary permissionSummary) {
		// The map and list are stored as given, so later changes by the caller appear in the
		// serialized output.
		this.currentUser = currentUser;
		this.userOptions = userOptions;
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.permissionSummary = permissionSummary;

		// Exposes permissionSummary.isAdmin() as a top-level property. permissionSummary must not
		// be null.
		this.isAdmin = permissionSummary.isAdmin();
	}
}
