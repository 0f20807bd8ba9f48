/*
 * Checks the sap-sysid-projects lookup end to end through a Jersey application handler, with basic
 * authentication. Two projects are registered with empty schemas. Only "sap" gets a SAP system
 * option with id "ABC" in its project option index. GET requests then expect ["sap"] for that id
 * and an empty JSON array when no id is given.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;

/** Tests the look-up of projects by the SAP system id of their options, run by Jersey. */
class SapSystemIdLookupServiceTest {

	/** Only the project whose option names the system matches; a project without the option matches no id. */
	@Test
	void findsProjectsOfSystem() throws Exception {
		ServiceRegistry.getInstance().findAndRegisterServices();
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "", null));
		// Access key "key" for admin is the password sent in the basic-auth header built in get.
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		for (String project : new String[] { "sap", "other" }) {
			storageLayer.saveProjectIndexSchema(project, new IndexSchema());
			storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo(project, project));
		}
		SAPSystemOption option = new SAPSystemOption();
		option.sapSystemId = "ABC";
		// The option goes only into the option index of "sap", so "other" carries no system id.
		ProjectOptionRegistry.getInstance().putOption("<p>", SAPSystemOption.OPTION_NAME, null, option,
				storageLayer.openProjectStorageSystem("sap").openProjectIndex(ProjectOptionIndex.class, null));
		ApplicationHandler handler = LoginServiceTest.createApplication(storageLayer);

		assertEquals("[\"sap\"]", get(handler, "sap-sysid-projects/ABC"));
		assertEquals("[]", get(handler, "sap-sysid-projects"));
	}

	/** Returns the answer of a GET of the path as the administrator. */
	private static String get(ApplicationHandler handler, String path) throws Exception {
		// The request URI is the base URI plus the path; the request has no entity.
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
		request.header("Authorization", LoginServiceTest.basicAuth("admin", "key"));
		request.header("Accept", "application/json");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The handler writes the answer body into out; a status other than 200 fails the test
		// before any text is returned.
		assertEquals(200, handler.apply(request, out).get().getStatus());
		return out.toString(StandardCharsets.UTF_8);
	}
}
