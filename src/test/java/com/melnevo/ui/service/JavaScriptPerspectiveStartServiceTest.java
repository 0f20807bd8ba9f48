package com.melnevo.ui.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ui.EMelnevoPerspective;

import java.net.URI;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

/** Tests the service that serves the start script of each page. */
class JavaScriptPerspectiveStartServiceTest {

	/** Sends a GET for the start script of the page and returns the status and entity. */
	private static String get(ApplicationHandler handler, String page) throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/javascripts/" + JavaScriptPerspectiveStartService.getScriptNameForPage(page)),
				"GET", null, new MapPropertiesDelegate(), null);
		ContainerResponse response = handler.apply(request).get();
		return response.getStatus() + " " + response.getEntity();
	}

	/** Perspectives, landing and login pages start their entry point, in any case; other pages are not found. */
	@Test
	void servesStartScriptOfKnownPages() throws Exception {
		ApplicationHandler handler = new ApplicationHandler(new ResourceConfig(JavaScriptPerspectiveStartService.class));
		EMelnevoPerspective findings = EMelnevoPerspective.FINDINGS;

		assertEquals("200 window['" + findings.getJavaScriptEntryPoint() + ".start']();",
				get(handler, findings.getSimpleName().toUpperCase()));
		assertEquals("200 window['ts.login.MelnevoLoginService.start']();", get(handler, "login"));
		assertEquals("200 window['ts.landing.MelnevoLandingService.start']();", get(handler, "landing"));
		assertEquals(404, Integer.parseInt(get(handler, "unknown").split(" ")[0]));
	}
}
