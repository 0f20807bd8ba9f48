/*
 * Hidden JAX-RS resource under the "users" path that forwards each call to a `UserService`
 * instance obtained from the injected `ResourceContext`. Every method is marked
 * `RequiresNoPermission`. `getUser` and `deleteUsers` perform basic permission checks in this
 * class before delegating. `getAllUsers`, `putUser` and `createAccessKey` perform no check here
 * and pass straight through.
 */
package com.melnevo.service.user;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Old User REST API.
 */
@Path("users")
@Hidden
public class LegacyUserService extends ApiBase {

	/** Path part for the current user. */
	private static final String CURRENT_USER_TARGET = ":current";

	/**
	 * Injected by the JAX-RS runtime and used to obtain `UserService` as a managed resource, so
	 * that its own injected fields are filled.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public List<User> getAllUsers() throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);
		return resource.getAllUsers();
	}

	@GET
	@Path("{user}")
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public User getUser(@PathParam("user") String userName) throws StorageException, UnauthorizedException {
		UserService resource = resourceContext.getResource(UserService.class);
		// The special name ":current" is replaced by the logged-in user's name; for example, GET
		// users/:current by alee looks up "alee".
		if (userName.equals(CURRENT_USER_TARGET)) {
			userName = info.getUser().getUsername();
			UserIndex index = openGlobalIndex(UserIndex.class, null);
			User user = index.getValue(userName);
			// If the current user has no entry in the user index, null is returned before any
			// permission check or delegation.
			if (user == null) {
				return null;
			}
		}

		// A VIEW permission on the resolved name is required, including when the name came from
		// ":current".
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW);
		return resource.getUser(userName);
	}

	@PUT
	@RequiresNoPermission
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response putUser(@RequestBody UserService.UserData user) throws StorageException, ServiceException {
		UserService resource = resourceContext.getResource(UserService.class);
		// The user name is taken from the request body, not from the path, because PUT targets the
		// collection.
		resource.putUser(user.userName, user);
		// The engine's success result is converted into a JAX-RS response.
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Creates a new access key for the user, with which REST clients authenticate by basic authentication. */
	@POST
	@Path("{user}/access-key")
	@RequiresNoPermission
	@Produces(MediaType.TEXT_PLAIN)
	public String createAccessKey(@PathParam("user") String userName) throws StorageException, ServiceException {
		// Delegates directly with the path name; no check is made in this class.
		return resourceContext.getResource(UserService.class).createAccessKey(userName);
	}

	@DELETE
	@Path("{users}")
	@RequiresNoPermission
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response deleteUsers(@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames) throws ServiceException, StorageException {
		// DELETE permission is checked for every listed name before `UserService` is asked to
		// delete anything.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);
		UserService resource = resourceContext.getResource(UserService.class);
		String result = resource.deleteUsers(userNames);
		// An empty string from `deleteUsers` means success; any other text is returned as a
		// plain-text 200 response.
		if (result.isEmpty()) {
			return SolmeRioServiceBase.createSuccessResult().convertToResponse();
		}
		return Response.ok(result).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
}
