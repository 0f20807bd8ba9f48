package org.solmerio.engine.service.handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.glassfish.jersey.message.MessageUtils;
import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.logging.ServiceLoggingFilter;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * JAX-RS resource that dispatches all requests not handled by a more specific
 * resource to the (legacy) services registered in the service registry. The
 * path is "&lt;service&gt;/&lt;target&gt;" for global services and
 * "p/&lt;project&gt;/&lt;service&gt;/&lt;target&gt;" for project services.
 */
@Path("/")
public class ServiceMainHandler {

	/** The context shared by all requests. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** The servlet request (for parameters and multi-part data). */
	@Context
	private HttpServletRequest servletRequest;

	/** The request. */
	@Context
	private ContainerRequestContext requestContext;

	/** The logger of the request. */
	@Context
	private IRecordingLogger logger;

	/** The profiler of the request. */
	@Context
	private IServiceProfiler profiler;

	/** Handles GET requests. */
	@GET
	@Path("{path: .*}")
	public Response handleGet() throws ServiceException, StorageException {
		return handle(EHttpMethod.GET);
	}

	/** Handles POST requests. */
	@POST
	@Path("{path: .*}")
	public Response handlePost() throws ServiceException, StorageException {
		return handle(EHttpMethod.POST);
	}

	/** Handles PUT requests. */
	@PUT
	@Path("{path: .*}")
	public Response handlePut() throws ServiceException, StorageException {
		return handle(EHttpMethod.PUT);
	}

	/** Handles DELETE requests. */
	@DELETE
	@Path("{path: .*}")
	public Response handleDelete() throws ServiceException, StorageException {
		return handle(EHttpMethod.DELETE);
	}

	/** Resolves the called service, lets it process the query and converts the result. */
	private Response handle(EHttpMethod method) throws ServiceException, StorageException {
		ServiceHandlerUtils.ServiceCall serviceCall = ServiceHandlerUtils
				.resolveServiceCall(requestContext.getUriInfo().getPath());
		Class<? extends ISolmeRioService> serviceClass = serviceCall.getServiceClass();

		User user = AuthenticationFilter.getUser(requestContext);
		if (user == null && !serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
			throw new NotAuthorizedException("Login required for " + requestContext.getUriInfo().getPath(),
					Response.status(Response.Status.UNAUTHORIZED).build());
		}

		ISolmeRioServiceInfo serviceInfo;
		try {
			serviceInfo = staticServiceContext.constructServiceInfo(serviceCall.getProject(), user, profiler, logger,
					serviceClass.isAnnotationPresent(ReadCacheEnabled.class));
		} catch (SchemaNotFoundException e) {
			throw new ServiceNotFoundException("Project " + serviceCall.getProject() + " doesn't exist!", e);
		}

		registerCriticalEvent(serviceClass, method);

		ISolmeRioService service = createService(serviceClass);
		service.init(serviceInfo);
		HttpQuery query = createQuery(method, serviceCall.getTarget());

		if (service instanceof ICacheableService) {
			return handleCacheableService((ICacheableService) service, query);
		}
		HttpResult result = service.process(query);
		// a service answers null for a target that it does not know
		if (result == null) {
			return HttpRequestUtils.getHttp404ErrorPage(requestContext).convertToResponse();
		}
		return result.convertToResponse();
	}

	/**
	 * Answers with "304 Not Modified" if the client already has the current
	 * content (by ETag), otherwise lets the service process the query. The
	 * response carries the ETag and the maximal caching time.
	 */
	private Response handleCacheableService(ICacheableService service, HttpQuery query)
			throws ServiceException, StorageException {
		String contentHash = service.generateContentHash(query);
		Set<String> browserEtags = HttpRequestUtils.determineBrowserEtags(requestContext);
		Response.ResponseBuilder builder;
		if (browserEtags.contains(contentHash)) {
			builder = Response.notModified();
		} else {
			HttpResult result = ((ISolmeRioService) service).process(query);
			// a service answers null for a target that it does not know
			if (result == null) {
				return HttpRequestUtils.getHttp404ErrorPage(requestContext).convertToResponse();
			}
			builder = Response.fromResponse(result.convertToResponse());
		}
		return builder.header(HttpHeaders.ETAG, "\"" + contentHash + "\"")
				.header(HttpHeaders.CACHE_CONTROL, "private, max-age=" + service.getMaxCacheSeconds(query)).build();
	}

	/**
	 * If calls of the service with the given method are critical events (see
	 * {@link MelnevoServiceCriticalEvent}), passes the message to the service
	 * logging, which logs it if the call succeeds.
	 */
	private void registerCriticalEvent(Class<? extends ISolmeRioService> serviceClass, EHttpMethod method) {
		MelnevoServiceCriticalEvent criticalEvent = serviceClass.getAnnotation(MelnevoServiceCriticalEvent.class);
		if (criticalEvent != null && criticalEvent.method() == method) {
			ServiceLoggingFilter.setCriticalEventMessage(requestContext, criticalEvent.message());
		}
	}

	/** Creates a new instance of the service class. */
	private static ISolmeRioService createService(Class<? extends ISolmeRioService> serviceClass)
			throws InternalServiceException {
		try {
			return serviceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InternalServiceException("Could not create service " + serviceClass.getName(), e);
		}
	}

	/** Creates the query from the current request. */
	private HttpQuery createQuery(EHttpMethod method, String target) throws ServiceException {
		try {
			PairList<String, LazyMultiPartContent> multipartData = AuthenticationRequestHandler
					.filterOutCsrfToken(HttpRequestUtils.getMultipartData(servletRequest));
			MultiMap<String> parameters = new MultiMap<>();
			servletRequest.getParameterMap().forEach(parameters::addValues);
			String content = HttpRequestUtils.readContent(requestContext);
			// Jersey holds the body, so form fields are not among the servlet's parameters
			if (MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(requestContext.getMediaType())) {
				UrlEncoded.decodeTo(content, parameters, MessageUtils.getCharset(requestContext.getMediaType()));
			}
			return new HttpQuery(method, target, parameters.toStringArrayMap(), readHeaders(), readCookies(), content,
					multipartData);
		} catch (IOException e) {
			throw new InternalServiceException("Could not read the request: " + e.getMessage(), e);
		}
	}

	/** Returns the first value of each header. */
	private Map<String, String> readHeaders() {
		Map<String, String> headers = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : requestContext.getHeaders().entrySet()) {
			if (!entry.getValue().isEmpty()) {
				headers.put(entry.getKey(), entry.getValue().get(0));
			}
		}
		return headers;
	}

	/** Returns the values of the cookies by name. */
	private Map<String, String> readCookies() {
		Map<String, String> cookies = new HashMap<>();
		for (Map.Entry<String, Cookie> entry : requestContext.getCookies().entrySet()) {
			cookies.put(entry.getKey(), entry.getValue().getValue());
		}
		return cookies;
	}
}
