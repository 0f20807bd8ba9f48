package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Allows looking up the permissions of the current user on the instances of
 * one kind (e.g. projects or dashboards): the globally granted permissions
 * plus those granted for the single instance.
 * 
 * @param <T>
 *            the type of the permissions.
 */
public class PermissionLookup<T> {

	/** The permissions granted on all instances. */
	private final Set<T> globalPermissions;

	/** The permissions granted per instance id. */
	private final Map<String, Set<T>> permissionsByInstance;

	/** Constructor. */
	public PermissionLookup(Set<T> globalPermissions, Map<String, Set<T>> permissionsByInstance) {
		this.globalPermissions = globalPermissions;
		this.permissionsByInstance = permissionsByInstance;
	}

	/**
	 * Returns all permissions on the given instance. For a <code>null</code>
	 * instance, only the global permissions are returned.
	 */
	public Set<T> getPermissions(String instanceId) {
		Set<T> result = new HashSet<>(globalPermissions);
		if (instanceId != null) {
			Set<T> instancePermissions = permissionsByInstance.get(instanceId);
			if (instancePermissions != null) {
				result.addAll(instancePermissions);
			}
		}
		return result;
	}

	/** Returns whether the given permission is granted on the given instance. */
	public boolean hasPermission(String instanceId, T permission) {
		return getPermissions(instanceId).contains(permission);
	}
}
