/*
 * Reads and changes basic role assignments for one instance, or globally, in a basic permission
 * scope that each request names in its query. Reads check EDIT_ROLES on the instance here; writes
 * go through a PermissionModifier, which checks the needed permission itself before writing.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to apply changes to the {@link EBasicRole}s assigned to a instance in a
 * scope.
 */
@ASolmeRioService(id = "basic-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicRoles assigned to an instance in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Applies the role changes sent to the sever of Java type RoleChange.", returnValue = "Success message.")
@ASolmeRioServiceParameterDoc(name = "permissionScope", description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.")
public class BasicRolesService extends RolesServiceBase {

	/**
	 * Returns every EBasicRole as the available roles, together with the instance's current
	 * assignments.
	 */
	@Override
	public RolesWithAssignments processGet(String instance, HttpQuery query)
			throws ServiceException, StorageException {
		// The scope is read from the query on every call, so one service covers all basic
		// permission scopes.
		EBasicPermissionScope permissionScope = PermissionUtils.getPermissionScope(query);
		// Throws UnauthorizedException before any assignments are read if the user lacks
		// EDIT_ROLES on this instance; global grants for the scope count as well.
		getPermissions().checkBasicPermission(permissionScope, instance, EBasicPermission.EDIT_ROLES);
		return new RolesWithAssignments(CollectionUtils.asHashSet(EBasicRole.values()),
				permissionIndex.getBasicRoles(permissionScope, instance));
	}

	@Override
	protected void processPut(RoleChange roleChange, HttpQuery query) throws ServiceException, StorageException {
		// Without an instance the change targets the scope's global assignments, and
		// PermissionModifier requires EDIT_GLOBAL_ROLES for it.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(PermissionUtils.getPermissionScope(query), roleChange);
	}

	@Override
	protected void processPut(String instance, RoleChange roleChange, HttpQuery query) throws ServiceException, StorageException {
		// With an instance, PermissionModifier requires EDIT_ROLES on that instance in the scope.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(PermissionUtils.getPermissionScope(query), instance, roleChange);
	}

}
