package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility methods for permissions and role assignments. */
public class PermissionUtils {

	/** The parameter that selects the basic permission scope. */
	public static final String PERMISSION_SCOPE_PARAMETER = "permissionScope";

	/**
	 * Returns the set stored in the nested map under the two keys, creating
	 * (and storing) the inner map and the set if needed.
	 */
	public static <K1, K2, V> Set<V> getNestedSetSafe(Map<K1, Map<K2, Set<V>>> map, K1 outerKey, K2 innerKey) {
		return map.computeIfAbsent(outerKey, key -> new HashMap<>()).computeIfAbsent(innerKey,
				key -> new HashSet<>());
	}

	/**
	 * Checks that all role assignments of the change name a subject type,
	 * subject id and role.
	 */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		if (roleChange == null) {
			throw new BadRequestException("No role change given.");
		}
		for (Set<RoleAssignment> assignments : List.of(roleChange.addedRoles, roleChange.removedRoles)) {
			for (RoleAssignment assignment : assignments) {
				if (assignment == null || assignment.subjectType == null || assignment.subjectId == null
						|| assignment.roleName == null) {
					throw new BadRequestException("Incomplete role assignment in role change: " + assignment);
				}
			}
		}
	}

	/**
	 * Returns the basic permission scope given by the parameter
	 * {@value #PERMISSION_SCOPE_PARAMETER} of the query.
	 */
	public static EBasicPermissionScope getPermissionScope(HttpQuery query) throws BadRequestException {
		query.requireParameter(PERMISSION_SCOPE_PARAMETER);
		String scopeName = query.getStringParameter(PERMISSION_SCOPE_PARAMETER);
		try {
			return EBasicPermissionScope.valueOf(scopeName.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Unknown permission scope: " + scopeName, e);
		}
	}

	/** Stores those default global roles that are not yet defined in the index. */
	public static void createDefaultRoles(PermissionIndex permissionIndex) throws StorageException {
		RoleSchema roleSchema = permissionIndex.getRoleSchema();
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			if (roleSchema.getGlobalRole(role.getReadableName()) == null) {
				permissionIndex.setGlobalRole(role);
			}
		}
	}

	/**
	 * Makes the given group instance administrator, project administrator of
	 * all projects and owner of all instances of all basic permission scopes.
	 */
	public static void assignAdminPermissions(UserGroup adminGroup, PermissionIndex permissionIndex)
			throws StorageException {
		ISubject subject = createSubject(ESubjectType.GROUP, adminGroup.getName());
		permissionIndex.makeInstanceAdmin(subject);
		permissionIndex.assignGlobalProjectRole(subject, DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME);
		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			permissionIndex.assignGlobalBasicRole(subject, EBasicRole.OWNER.getReadableName(), scope);
		}
	}

	/** Creates a subject (the key of role assignments) of the given type and id. */
	public static ISubject createSubject(ESubjectType subjectType, String subjectId) {
		return new ISubject() {
			/** {@inheritDoc} */
			@Override
			public ESubjectType getSubjectType() {
				return subjectType;
			}

			/** {@inheritDoc} */
			@Override
			public String getSubjectId() {
				return subjectId;
			}
		};
	}
}
