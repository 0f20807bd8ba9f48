package org.solmerio.engine.service.permissions;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This servlet allows querying and updating the permissions assigned on an
 * object. The general format for the HTTP JSON objects is: For GET:
 * 
 * <pre>
 * Response({roles: Set&lt;String&gt;, assignments: Map&lt;String, Set&lt;String&gt;&gt;})
 * </pre>
 * 
 * For PUT:
 * 
 * <pre>
 * RoleChange(
 * {target:  String,
 *  replace: boolean,
 *  roles:   Set&lt;String&gt;})
 * </pre>
 * 
 * There are several permission checks performed by the subclasses. These are
 * mainly within the implementations of {@link RolesServiceBase#processGet} and
 * the 2 variants of {@link RolesServiceBase#processPut}.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the roles assigned to users or groups on an object.", returnValue = "Set<RoleAssignment>")
public abstract class RolesServiceBase extends SolmeRioServiceBase {

	/** The permission index. */
	protected PermissionIndex permissionIndex;

	/** The role schema. */
	protected RoleSchema roleSchema;

	/**
	 * Returns the roles assigned to users or groups on an object. Parameters:
	 * 
	 * <ul>
	 * <li>instance: the instance (string) to load assigned roles for
	 * </ul>
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String instance = query.getTarget();
		// Both fields are reassigned on every request before dispatch, so processGet and
		// processPut implementations can rely on them being set for the current call.
		permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		roleSchema = permissionIndex.getRoleSchema();

		switch (query.getMethod()) {
		case GET:
			// StringUtils.isEmpty treats a null target and an empty string alike, and GET has no
			// global form, so either one is rejected.
			if (StringUtils.isEmpty(instance)) {
				throw new BadRequestException("Query target must contain the instance to load roles for.");
			}
			return serializeObjectToHttp(processGet(instance, query), query);
		case PUT:
			RoleChange roleChange = parseObjectFromHttp(query, RoleChange.class);
			// The body is validated before any permission check or dispatch, so a malformed change
			// is rejected whatever the target is.
			PermissionUtils.checkRoleChange(roleChange);

			// An empty target selects the global roles. Only this path is guarded here; checks for
			// a given instance are left to the subclass.
			if (StringUtils.isEmpty(instance)) {
				getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
				processPut(roleChange, query);
			} else {
				processPut(instance, roleChange, query);
			}
			return createSuccessResult();

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Performs the PUT operation for global roles.
	 */
	protected abstract void processPut(RoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Performs the PUT operation for the given instance.
	 */
	protected abstract void processPut(String instance, RoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Performs the GET operation and returns the result.
	 */
	public abstract RolesWithAssignments processGet(String instance, HttpQuery query)
			throws ServiceException, StorageException;
}
