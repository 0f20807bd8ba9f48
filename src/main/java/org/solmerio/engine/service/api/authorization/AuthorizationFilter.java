package org.solmerio.engine.service.api.authorization;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;

/**
 * Enforces the permissions that JAX-RS resource methods (or their classes)
 * require via {@link RequiresGlobalPermission},
 * {@link RequiresProjectPermission} (on the project of the path parameter
 * "project") and {@link RequiresUserPermission} (on the user of the path
 * parameter "user"; users may always access themselves). Missing permissions
 * are answered with 403. Runs after the service info has been attached to the
 * request.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationFilter implements ContainerRequestFilter {

	/** Name of the path parameter holding the user for {@link RequiresUserPermission}. */
	private static final String USER_PATH_PARAMETER = "user";

	/** The info about the matched resource. */
	@Context
	private ResourceInfo resourceInfo;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		if (resourceInfo.getResourceMethod() == null || resourceInfo.getResourceClass() == ServiceMainHandler.class) {
			// legacy services check their permissions themselves
			return;
		}
		RequiresGlobalPermission globalPermission = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(RequiresGlobalPermission.class, resourceInfo.getResourceMethod());
		RequiresProjectPermission projectPermission = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(RequiresProjectPermission.class, resourceInfo.getResourceMethod());
		RequiresUserPermission userPermission = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(RequiresUserPermission.class, resourceInfo.getResourceMethod());
		if (globalPermission == null && projectPermission == null && userPermission == null) {
			return;
		}

		ISolmeRioServiceInfo serviceInfo = (ISolmeRioServiceInfo) requestContext.getProperty(ServiceInfoFactory.KEY);
		if (serviceInfo == null) {
			throw new ForbiddenException("Permissions cannot be determined for this request.");
		}
		try {
			checkPermissions(requestContext, serviceInfo, globalPermission, projectPermission, userPermission);
		} catch (UnauthorizedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not check permissions: " + e.getMessage(), e);
		}
	}

	/** Checks the required permissions (each annotation may be <code>null</code>). */
	private static void checkPermissions(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo,
			RequiresGlobalPermission globalPermission, RequiresProjectPermission projectPermission,
			RequiresUserPermission userPermission) throws UnauthorizedException, StorageException {
		ServicePermissions permissions = serviceInfo.getPermissions();
		if (globalPermission != null) {
			permissions.checkGlobalPermission(globalPermission.value());
		}
		if (projectPermission != null) {
			String project = requestContext.getUriInfo().getPathParameters()
					.getFirst(ApiBase.PROJECT_PATH_PARAMETER);
			permissions.checkProjectPermission(project, projectPermission.value());
		}
		if (userPermission != null) {
			String username = requestContext.getUriInfo().getPathParameters().getFirst(USER_PATH_PARAMETER);
			User currentUser = serviceInfo.getUser();
			if (currentUser == null || username == null || !username.equals(currentUser.getUsername())) {
				permissions.checkBasicPermission(EBasicPermissionScope.USERS, username, userPermission.value());
			}
		}
	}
}
