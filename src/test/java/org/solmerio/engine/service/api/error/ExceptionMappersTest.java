package org.solmerio.engine.service.api.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/** Tests the mappers of service exceptions and of all other exceptions, run by Jersey. */
class ExceptionMappersTest {

	/** A resource that throws the exception named by the path. */
	@Path("/")
	public static class Resource {

		/** Throws a service exception with its own code, a JAX-RS exception or an unexpected exception. */
		@GET
		@Path("{name}")
		public String fail(@PathParam("name") String name) throws Exception {
			if (name.startsWith("secret")) {
				throw new UnauthorizedException("no access to " + name);
			}
			if (name.startsWith("missing")) {
				throw new ServiceNotFoundException("no " + name);
			}
			if (name.startsWith("unknown")) {
				throw new NotFoundException("no " + name);
			}
			throw new IllegalStateException("broken " + name);
		}
	}

	/** Sends a GET to the path through an application with both mappers and a request logger. */
	private static ContainerResponse get(String path) throws Exception {
		ResourceConfig config = new ResourceConfig(Resource.class, LegacyServiceExceptionMapper.class,
				GenericExceptionMapper.class);
		config.register(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(new RecordingLogger()).to(IRecordingLogger.class);
			}
		});
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
		return new ApplicationHandler(config).apply(request).get();
	}

	/**
	 * A service exception and a JAX-RS client error answer with their own status and message as plain text; any other
	 * exception is an internal server error with its message.
	 */
	@Test
	void mapsExceptionsToStatusAndMessage() throws Exception {
		ContainerResponse forbidden = get("secret");
		assertEquals(403, forbidden.getStatus());
		assertTrue(forbidden.getHeaderString(HttpHeaders.CONTENT_TYPE).startsWith("text/plain"));
		assertTrue(forbidden.getEntity().toString().contains("Message: no access to secret"),
				forbidden.getEntity().toString());

		ContainerResponse notFound = get("missing");
		assertEquals(404, notFound.getStatus());
		assertTrue(notFound.getEntity().toString().contains("no missing"));

		ContainerResponse unknown = get("unknown");
		assertEquals(404, unknown.getStatus());
		assertTrue(unknown.getEntity().toString().contains("no unknown"));

		ContainerResponse broken = get("x");
		assertEquals(500, broken.getStatus());
		assertTrue(broken.getEntity().toString().contains("broken x"));
	}
}
