package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Tests the resources shipped with the code, used as the code loads them: the default dashboard template of the
 * start, the page of the API application for HTML pages that are not found and the default avatars.
 */
class ShippedResourcesTest {

	/**
	 * The default dashboard template is stored as template of the administrator; a missing HTML page, the avatar of an
	 * unknown user and that of a user without image, asked for without size, are answered from the shipped page
	 * template and image.
	 */
	@Test
	void servesShippedResources() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "",
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator("admin")));
		DashboardUtils.saveDashboardTemplate(
				Resource.of(MelnevoStarter.class, "dashboard-templates/Overview Dashboard.tstemplate").getAsByteArray(),
				storageLayer.openGlobalStorageSystem());
		assertEquals("Overview Dashboard", storageLayer.openGlobalIndex(DashboardTemplateIndex.class)
				.getValue("admin/Overview Dashboard").getName());

		ApplicationHandler handler = LoginServiceTest.createApplication(storageLayer);
		String cookie = LoginServiceTest.send(handler, "POST", "login", "username=admin&password=admin")
				.getHeaderString(HttpHeaders.SET_COOKIE).split(";")[0];
		assertTrue(get(handler, "missing.html", cookie, "text/html").contains("missing.html does not exist"));
		assertEquals(128, ImageIO.read(new ByteArrayInputStream(
				get(handler, "api/avatars/nobody?size=large", cookie, "image/*").getBytes(StandardCharsets.ISO_8859_1)))
				.getWidth());
		assertEquals(128, ImageIO.read(new ByteArrayInputStream(
				get(handler, "api/avatars/admin", cookie, "image/*").getBytes(StandardCharsets.ISO_8859_1)))
				.getWidth());
	}

	/** Returns the answer of a GET of the path with the session cookie, accepting the media type. */
	private static String get(ApplicationHandler handler, String path, String cookie, String mediaType)
			throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
		request.header("Cookie", cookie);
		request.header("Accept", mediaType);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.apply(request, out).get();
		return out.toString(StandardCharsets.ISO_8859_1);
	}
}
