package org.solmerio.engine.service.api.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;

/** Tests the JSON answers of services declared to return {@link Object} or a list of lists, run by Jersey. */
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
