/*
 * Drives the create-project service, found by name in the service registry, with a PUT of a JSON
 * project configuration that holds one TFS connector. Storage comes from a login-test helper with
 * an admin user. The connector's account credential and the analysis profile are stored before the
 * call, so both references resolve. A licence is held for the call and released in finally. The
 * answer must be an unsuccessful JSON result naming the unreachable TFS, and no project "p" may
 * remain.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the creation of projects through the create-project service. */
class ProjectCreationServiceTest {

	/** The URL of the TFS project collection (the stand-in of the TFS SDK reaches no server). */
	private static final String URL = "http://localhost/tfs/DefaultCollection";

	/**
	 * Creating a project with a TFS connector, behind the licence check, answers the failure of checking the
	 * connection to the TFS of the connector's account, and creates no project.
	 */
	@Test
	void tfsConnectorOfUnreachableServerIsRefused() throws Exception {
		User admin = new User("admin", "Ad", "Min", "", null);
		StorageLayer storageLayer = LoginServiceTest.createStorage(admin);
		// Credential named "tfs" with the collection URL; the connector's Account option refers to
		// it by that name.
		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(new ExternalCredentials("tfs", URL));
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile",
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), Set.of()));
		ProjectConfiguration configuration = new ProjectConfiguration("P", "p", "profile");
		ConnectorConfiguration connector = new ConnectorConfiguration("TFS", "tfs");
		connector.setOptionValue("Account", "tfs");
		connector.setOptionValue("Path suffix", "$/Project");
		configuration.addConnector(connector);
		// Registration fills the registry that the next line searches for "create-project"; the
		// class is instantiated through its no-argument constructor.
		ServiceRegistry.getInstance().findAndRegisterServices();
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.GLOBAL,
				"create-project").getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, new SpecificationLoader(), "/",
				ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, admin, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		// Holding before process and releasing in finally frees the licence even when an assertion
		// or the call fails.
		HeldLicense.hold();
		try {
			// PUT to target "p" with no parameters, headers or parts, and the serialised
			// configuration as the body; the payload bytes are parsed back as JSON.
			JsonNode result = new ObjectMapper().readTree(service.process(new HttpQuery(EHttpMethod.PUT, "p", Map.of(),
					Map.of(), Map.of(), JsonUtils.serializeToJSON(configuration), new PairList<>())).getPayload());
			assertFalse(result.get("successful").asBoolean());
			String message = result.get("message").asText();
			// The full message is passed as the failure text, so a mismatch shows what the service
			// actually answered.
			assertTrue(message.startsWith("Could not validate connector 'TFS': ")
					&& message.contains("Cannot reach the TFS at " + URL), message);
		} finally {
			HeldLicense.release();
		}
		// Looking up "p" without alias resolution must find nothing, so the refused creation
		// stored no project.
		assertNull(storageLayer.openGlobalIndex(ProjectIndex.class).getProjectWithoutAliasResolution("p"));
	}
}
