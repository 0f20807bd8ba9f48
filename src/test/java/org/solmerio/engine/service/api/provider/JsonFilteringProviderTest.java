package org.solmerio.engine.service.api.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;

/** Tests the JSON answers of services, whatever their declared type, and the JSON they read, run by Jersey. */
class JsonFilteringProviderTest {

	/**
	 * A project answered as {@link Object}, the role assignments as list of lists and those of one user (holding maps
	 * of sets) serialize to JSON.
	 */
	@Test
	void writesJsonWhateverTheDeclaredType() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "", null));
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("demo", "Demo"));
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		ApplicationHandler handler = LoginServiceTest.createApplication(storageLayer);

		assertEquals("Demo", JsonUtils.getObjectMapper().readTree(get(handler, "projects/demo")).get("name").asText());
		assertEquals("Administrators", JsonUtils.getObjectMapper()
				.readTree(get(handler, "api/subject-role-assignments")).get(0).get(1).get("subjectId").asText());
		assertEquals("admin", JsonUtils.getObjectMapper()
				.readTree(get(handler, "api/subject-role-assignments/user/admin")).get(0).get("subjectId").asText());
	}

	/**
	 * A user group sent as JSON (a class with several constructors, none without parameters) is read and reaches the
	 * group code, where the user limit stops it as no licence is given.
	 */
	@Test
	void readsJsonOfClassWithSeveralConstructors() throws Exception {
		ServiceRegistry.getInstance().findAndRegisterServices();
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "", null));
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/user-groups/devs"), "PUT", null, new MapPropertiesDelegate(), null);
		request.header("Authorization", LoginServiceTest.basicAuth("admin", "key"));
		request.header("Content-Type", "application/json");
		request.setEntityStream(new ByteArrayInputStream(
				"{\"name\":\"devs\",\"role\":\"USER\",\"authenticationTool\":\"MELNEVO\",\"userNames\":[\"admin\"]}"
						.getBytes(StandardCharsets.UTF_8)));
		String answer = LoginServiceTest.createApplication(storageLayer).apply(request).get().getEntity().toString();
		assertTrue(answer.contains("Message: User limit exceeded"), answer);
	}

	/** Returns the JSON answer of a GET of the path as the administrator. */
	private static String get(ApplicationHandler handler, String path) throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
		request.header("Authorization", LoginServiceTest.basicAuth("admin", "key"));
		request.header("Accept", "application/json");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(200, handler.apply(request, out).get().getStatus());
		return out.toString(StandardCharsets.UTF_8);
	}
}
