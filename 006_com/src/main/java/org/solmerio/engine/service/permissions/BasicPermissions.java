package org.solmerio.engine.service.permissions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class is a wrapper for managing and lookup of basic permissions.
 */
class BasicPermissions {

	/** A map of global basic permissions. */
	private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope = new HashMap<>();

	/** A map of basic permissions for specific instances. */
	private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance = new HashMap<>();

	/** Adds the permissions of the given role globally for the scope. */
	void addGlobalBasicPermission(EBasicPermissionScope permissionScope, EBasicRole role) {
		addGlobalBasicPermissions(permissionScope, role.getPermissions());
	}

	/** Adds the given set of permissions globally for the scope. */
	void addGlobalBasicPermissions(EBasicPermissionScope permissionScope,
			Set<EBasicPermission> permissions) {
		// Permissions accumulate: repeated calls for a scope merge into one set and never remove
		// anything.
		globalBasicPermissionsByScope.computeIfAbsent(permissionScope, key -> new HashSet<>()).addAll(permissions);
	}

	/** Adds the permissions of the given role for the instance. */
	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicRole role) {
		// getNestedSetSafe gives the set to add to for this scope and instance, so role
		// permissions are added to that instance only.
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.addAll(role.getPermissions());
	}

	/**
	 * Directly adds the given permission for the instance.
	 */
	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.add(permission);
	}

	/** Checks with a permission scope and permission if the current user has access to any instance, like all groups. */
	boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
		// True if the permission is granted globally or on at least one instance of the scope. A
		// scope with no entries counts as no instances.
		return getGlobalBasicPermissions(permissionScope).contains(permission)
				|| basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()).values().stream().anyMatch(permissions -> permissions.contains(permission));
	}

	/** If the current user has the {@link EBasicPermission#VIEW} for users. */
	boolean currentUserHasViewPermissionOnUsersOtherThanHimself() {
		// A global VIEW on USERS covers every user, so no per-user entries need to be inspected.
		if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.VIEW)) {
			return true;
		}

		Map<String, Set<EBasicPermission>> permissionsOnUsers = basicPermissionsByScopeAndInstance.getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
		// The stream runs over a copy of the key set, and each key is looked up in the map again.
		Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
		return users.stream().anyMatch(user -> permissionsOnUsers.get(user).contains(EBasicPermission.VIEW));
	}

	private static String getPermissionMissingMessage(EBasicPermissionScope permissionScope,
			EBasicPermission basicPermission) {
		return "The current user doesn't have the permission '" + basicPermission.readableName + "' on "
				+ permissionScope.readableName;
	}

	/** Checks if the current user has a specific basic permission for the given instance with a scope. */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws UnauthorizedException {
		// The thrown message ends with the instance id so the caller can see which instance was
		// refused.
		if (!hasBasicPermission(permissionScope, instanceId, basicPermission)) {
			throw new UnauthorizedException(
					getPermissionMissingMessage(permissionScope, basicPermission) + ": " + instanceId);
		}
	}

	/** Checks the basic permissions for all given group names. Uses the {@link EBasicPermission#EDIT} for user group modifications. */
	void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
			EBasicPermission basicPermission) throws UnauthorizedException {
		// A single lookup is built for the scope and reused for every id. This avoids rebuilding
		// the merged global and instance permissions on each pass of the loop.
		PermissionLookup<EBasicPermission> permissionLookup = getBasicPermissionLookup(permissionScope);
		Set<String> unpermittedInstanceIds = new HashSet<>();

		for (String group : instanceIds) {
			if (!permissionLookup.hasPermission(group, EBasicPermission.EDIT)) {
				unpermittedInstanceIds.add(group);
			}
		}
		// Every refused id is collected before throwing, so one exception lists all of them. An
		// empty collection never throws.
		if (!unpermittedInstanceIds.isEmpty()) {
			throw new UnauthorizedException(
					getPermissionMissingMessage(permissionScope, basicPermission) + "s: " + unpermittedInstanceIds);
		}
	}

	/** Returns all set global basic permissions for a basic permission scope. */
	Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
		// An unknown scope gives an empty set, never null, so callers can call contains directly.
		return Optional.ofNullable(globalBasicPermissionsByScope.get(permissionScope)).orElse(CollectionUtils.emptySet());
	}

	/** Returns the {@link PermissionLookup} for a given {@link EBasicPermissionScope}. */
	PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
		return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope),
				basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
	}

	/**
	 * Returns whether a user has a specific basic permission for a specific
	 * instance.
	 */
	boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		// Global permissions of the scope count for every instance, so this is true even when the
		// instance has no entry of its own.
		return getBasicPermissions(permissionScope, instanceId).contains(permission);
	}

	/** Returns all basic permissions for a specific instance and a scope. */
	private Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope,
			String instanceId) {
		Set<EBasicPermission> result = new HashSet<>();
		result.addAll(getGlobalBasicPermissions(permissionsScope));
		// A missing scope or a missing instance both give an empty contribution, so only the
		// global permissions remain.
		result.addAll(Optional.ofNullable(basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope, CollectionUtils.emptyMap()).get(instanceId))
				.orElse(CollectionUtils.emptySet()));
		return result;
	}
}
