package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * REST method for logging in to Melnevo with user name and password.
 */
@Path("login")
public class LoginService extends ApiBase {

	/**
	 * Logs the user in if the password matches the user's stored authenticator
	 * and answers with the session cookie; a wrong user name or password is
	 * refused with 401.
	 */
	@POST
	@RequiresNoLogin
	@ServiceType(EServiceType.WEB_UI)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(summary = "Login", description = "Logs the user in and sets the session cookie.")
	public Response login(@FormParam("username") String username, @FormParam("password") String password,
			@FormParam("stayLoggedIn") boolean stayLoggedIn) throws StorageException {
		User user = username == null ? null : openGlobalIndex(UserIndex.class, null).getValue(username);
		if (!AuthenticationManager.getInstance().isValidPassword(user, password)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity("Invalid user name or password.").build();
		}
		return getServiceInfo().getAuthenticationRequestHandler()
				.createSessionCookieHeader(user, SolmeRioServiceBase.createSuccessResult(),
						getServiceInfo().getServerConfiguration(), openGlobalIndex(SessionIndex.class, null),
						stayLoggedIn)
				.convertToResponse();
	}
}
