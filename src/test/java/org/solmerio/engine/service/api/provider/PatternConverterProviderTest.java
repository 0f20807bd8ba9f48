package org.solmerio.engine.service.api.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

/** Tests passing regular expressions as query parameters through the pattern converter. */
class PatternConverterProviderTest {

	/** A resource that tells whether "abc" matches the given pattern. */
	@Path("/")
	public static class Resource {

		/** Matches "abc" against the pattern, or answers "none" without pattern. */
		@GET
		@Path("match")
		public String match(@QueryParam("pattern") Pattern pattern) {
			if (pattern == null) {
				return "none";
			}
			return String.valueOf(pattern.matcher("abc").matches());
		}
	}

	/** Sends a GET to the given path and query and returns the status and entity. */
	private static String get(String pathAndQuery) throws Exception {
		ApplicationHandler handler = new ApplicationHandler(
				new ResourceConfig(Resource.class, PatternConverterProvider.class));
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + pathAndQuery), "GET", null, new MapPropertiesDelegate(), null);
		ContainerResponse response = handler.apply(request).get();
		return response.getStatus() + " " + response.getEntity();
	}

	/** A query parameter is compiled to a pattern; an empty or missing one gives none, an invalid one a 404. */
	@Test
	void convertsQueryParameterToPattern() throws Exception {
		assertEquals("200 true", get("match?pattern=a.c"));
		assertEquals("200 false", get("match?pattern=x%2B"));
		assertEquals("200 none", get("match?pattern="));
		assertEquals("200 none", get("match"));
		assertEquals(404, Integer.parseInt(get("match?pattern=%5B").split(" ")[0]));
	}
}
