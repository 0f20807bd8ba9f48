package com.melnevo.service.usage_info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerResponse;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;

/** Tests the usage data preview over the API application, which records the activity of signed-in users. */
class UsageDataPreviewServiceTest {

	/**
	 * The preview counts the administrator who signed in and called it as active user of the last day, and lists the
	 * user agent of the request.
	 */
	@Test
	void previewCountsSignedInUser() throws Exception {
		ServiceRegistry.getInstance().findAndRegisterServices();
		ApplicationHandler handler = LoginServiceTest.createApplication(LoginServiceTest.createStorage(new User("admin",
				"Ad", "Min", "", new HashedStoredPasswordAuthenticator().generateNewAuthenticator("admin"))));
		String cookie = LoginServiceTest.send(handler, "POST", "login", "username=admin&password=admin")
				.getHeaderString(HttpHeaders.SET_COOKIE).split(";")[0];
		ContainerResponse preview = LoginServiceTest.send(handler, "POST", "usage-data-preview", "{}", "Cookie", cookie,
				"X-Requested-By", cookie, HttpHeaders.USER_AGENT, "TestClient");
		JsonNode content = new ObjectMapper().readTree(new ObjectMapper().readTree((byte[]) preview.getEntity())
				.get("content").asText());
		assertEquals(1, content.at("/users/lastDay").asInt());
		assertEquals("{\"TestClient\":1}", content.get("userAgentInformation").toString());
	}
}
