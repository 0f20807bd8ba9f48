package org.solmerio.engine.service.api.authentication;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Authenticates the user of each request (by access key or session cookie) and
 * attaches it to the request; the load recorder records the activity and user
 * agent of a signed-in user. Requests to targets that require a logged-in
 * user are rejected with 401 if nobody is logged in. After the request, the
 * expiration of the session is extended if needed.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Request property key of the authenticated user. */
	private static final String USER_KEY = User.class.getName();

	/** The context shared by all requests. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** The info about the matched resource. */
	@Context
	private ResourceInfo resourceInfo;

	/** The servlet request (for multi-part form data). */
	@Context
	private HttpServletRequest servletRequest;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		boolean requiresLogin = requiresLogin(requestContext);
		User user;
		try {
			user = staticServiceContext.getAuthenticationRequestHandler().authenticate(requestContext,
					this::getMultiPartParameter, requiresLogin);
		} catch (ServiceException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
		if (user == null && requiresLogin) {
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
					.entity("Authentication required for " + requestContext.getUriInfo().getPath()).build());
			return;
		}
		requestContext.setProperty(USER_KEY, user);
		if (user != null) {
			staticServiceContext.getLoadRecorder().recordUserActivity(user.getUsername(),
					determineProject(requestContext), requestContext.getHeaderString(HttpHeaders.USER_AGENT));
		}
	}

	/** Returns the project (id or alias) of the request, or <code>null</code> if it names none. */
	private static String determineProject(ContainerRequestContext requestContext) {
		try {
			return ServiceHandlerUtils.determineProject(requestContext);
		} catch (ServiceNotFoundException e) {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		try {
			staticServiceContext.getAuthenticationRequestHandler().updateSessionExpiration(requestContext,
					responseContext);
		} catch (StorageException e) {
			LOGGER.error("Could not update the session expiration: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns whether the matched target requires a logged-in user. JAX-RS
	 * resources require it unless annotated with {@link RequiresNoLogin};
	 * (legacy) services unless annotated with
	 * {@link ASolmeRioAnonymousService}.
	 */
	private boolean requiresLogin(ContainerRequestContext requestContext) {
		if (resourceInfo.getResourceClass() == ServiceMainHandler.class) {
			try {
				return !ServiceHandlerUtils.resolveServiceCall(requestContext.getUriInfo().getPath()).getServiceClass()
						.isAnnotationPresent(ASolmeRioAnonymousService.class);
			} catch (ServiceNotFoundException e) {
				// unknown services are answered only to logged-in users
				return true;
			}
		}
		return ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresNoLogin.class,
				resourceInfo.getResourceMethod()) == null;
	}

	/** Returns the value of the multi-part form data part with the given name, if any. */
	private Optional<String> getMultiPartParameter(String name) {
		try {
			PairList<String, LazyMultiPartContent> multipartData = HttpRequestUtils.getMultipartData(servletRequest);
			for (int i = 0; i < multipartData.size(); i++) {
				if (multipartData.getFirst(i).equals(name)) {
					return Optional.of(multipartData.getSecond(i).asString());
				}
			}
		} catch (IOException | ServiceException e) {
			LOGGER.debug("Could not read multi-part data: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/**
	 * Returns the user authenticated for the request, or <code>null</code> if
	 * nobody is logged in.
	 */
	public static User getUser(ContainerRequestContext requestContext) {
		return (User) requestContext.getProperty(USER_KEY);
	}
}
