package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Summary of the permissions of the current user, sent to the user interface to
 * decide which features to show.
 */
@ExportToJavaScript
public class PermissionSummary {

	/** The global permissions of the user. */
	public final Set<EGlobalPermission> globalPermissions;

	/** The configuration features the user may access. */
	public final Set<EConfigurationFeature> configurationFeatures;

	/** Constructor. */
	public PermissionSummary(Set<EGlobalPermission> globalPermissions,
			Set<EConfigurationFeature> configurationFeatures) {
		this.globalPermissions = globalPermissions;
		this.configurationFeatures = configurationFeatures;
	}

	/** Returns whether the user is an administrator, i.e. may access the administrative services. */
	public boolean isAdmin() {
		return globalPermissions.contains(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}
