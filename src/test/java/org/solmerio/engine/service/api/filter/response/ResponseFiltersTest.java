package org.solmerio.engine.service.api.filter.response;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

/** Tests the response filters that set the charset and the security headers, run by Jersey. */
class ResponseFiltersTest {

	/** A resource that answers with several media types. */
	@Path("/")
	public static class Resource {

		/** Plain text without charset. */
		@GET
		@Path("plain")
		public Response plain() {
			return Response.ok("a").type("text/plain").build();
		}

		/** Text with a charset of its own. */
		@GET
		@Path("latin")
		public Response latin() {
			return Response.ok("a").type("text/plain;charset=iso-8859-1").build();
		}

		/** No content and no media type. */
		@GET
		@Path("empty")
		public Response empty() {
			return Response.noContent().build();
		}
	}

	/** Sends a GET to the given path through an application with both filters. */
	private static ContainerResponse get(String path) throws Exception {
		ApplicationHandler handler = new ApplicationHandler(
				new ResourceConfig(Resource.class, CharsetResponseFilter.class, SecuritySettingsHeaderFilter.class));
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
		return handler.apply(request).get();
	}

	/**
	 * A media type without charset gets utf-8, a set charset stays, a response without media type gets none; every
	 * response carries the security headers once.
	 */
	@Test
	void setsCharsetAndSecurityHeaders() throws Exception {
		ContainerResponse plain = get("plain");
		assertEquals("text/plain;charset=utf-8", plain.getHeaderString(HttpHeaders.CONTENT_TYPE));
		assertEquals(List.of("nosniff"), plain.getHeaders().get("X-Content-Type-Options"));
		assertEquals(List.of("1; mode=block"), plain.getHeaders().get("X-XSS-Protection"));
		assertEquals(1, plain.getHeaders().get("Content-Security-Policy").size());

		assertEquals("text/plain;charset=iso-8859-1", get("latin").getHeaderString(HttpHeaders.CONTENT_TYPE));

		ContainerResponse empty = get("empty");
		assertEquals(null, empty.getHeaderString(HttpHeaders.CONTENT_TYPE));
		assertEquals(List.of("nosniff"), empty.getHeaders().get("X-Content-Type-Options"));
	}
}
