/*
 * Logs the current user out with a GET that answers with a 303 redirect to the login page. The
 * shared authentication handler deletes the session token from the session index, broadcasts a
 * cache invalidation for that token, and attaches an expiring session cookie to the redirect. No
 * login is required, so a request without a session cookie still gets the removal cookie and the
 * redirect.
 */
package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/**
 * REST method for logging out of Melnevo.
 */
@Path("logout")
public class LogoutService extends ApiBase {

	/** {@link ContainerRequestContext} for this service. */
	@Context
	private ContainerRequestContext requestContext;

	/** Logs out (clears cookies + session) for the current user. */
	@GET
	@RequiresNoLogin
	@ServiceType(EServiceType.WEB_UI)
	@Operation(summary = "Logout", description = "Performs a logout of the currently logged in user by "
			+ "invalidating the current session.", responses = @ApiResponse(responseCode = "303", description = "Redirect to login page"))
	public Response logout() throws StorageException {
		// The builder must exist before removeSessionCookie, which adds the removal cookie to it;
		// building the response earlier would drop that cookie.
		Response.ResponseBuilder response = Response.seeOther(UriBuilder.fromPath("login.html").build());
		// This index is passed to the handler, which removes the token from it.
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		getServiceInfo().getAuthenticationRequestHandler().removeSessionCookie(requestContext, response,
				sessionIndex, getServiceInfo().getMessageBroker());
		return response.build();
	}
}
