package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service to load and apply changes to the project roles assigned to a project.
 */
@ASolmeRioService(id = "project-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for loading the roles assigned to a project id or alias provided in the query target.")
public class ProjectRolesService extends RolesServiceBase {

	@Override
	public RolesWithAssignments processGet(String projectIdOrAlias,
			HttpQuery query) throws ServiceException, StorageException {
		ServicePermissions permissions = getPermissions();

		// The available roles come from the role schema, while the assignments come from the
		// permission index for this id or alias.
		Set<RoleAssignmentWithGlobalInfo> roleAssignments = permissionIndex.getProjectRoles(projectIdOrAlias);
		// EDIT_ROLES is checked only when the project exists. For an unknown id or alias, only the
		// global assignments are returned, not those still stored under that key.
		if (permissions.checkForExistingProject(projectIdOrAlias)) {
			permissions.checkProjectPermission(projectIdOrAlias, EProjectPermission.EDIT_ROLES);
		} else {
			roleAssignments.removeIf(assignment -> !assignment.isGlobal);
		}
		return new RolesWithAssignments(roleSchema.getProjectRoles(), roleAssignments);
	}

	@Override
	protected void processPut(RoleChange roleChange, HttpQuery query) throws ServiceException, StorageException {
		// Without an instance the change targets global project role assignments, and the modifier
		// requires EDIT_GLOBAL_ROLES.
		getPermissions().createPermissionModifier().changeProjectRoleAssignments(roleChange);
	}

	@Override
	protected void processPut(String instance, RoleChange roleChange, HttpQuery query) throws ServiceException, StorageException {
		// The instance is the project id or alias, and the modifier checks EDIT_ROLES on that
		// project.
		getPermissions().createPermissionModifier().changeProjectRoleAssignments(instance, roleChange);
	}
}
