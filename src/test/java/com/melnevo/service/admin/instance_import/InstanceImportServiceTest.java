/*
 * Tests the instance import service in process, as an administrator. Its helper processes one
 * POST, drains the maintenance job list and runs the first job scheduled. The import index holds
 * the source credentials and the import state. The tests write that state directly to enter a
 * given phase, then check how the jobs move it on. One test serves an exported backup from a local
 * JDK HTTP server to cover a successful project import. The others use an unreachable source or an
 * unknown target.
 */
package com.melnevo.service.admin.instance_import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;
import com.melnevo.service.admin.backup.BackupRoundTripTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the instance import service and the global and project data jobs that it schedules, run as the worker runs
 * them, against a source instance that cannot be reached.
 */
class InstanceImportServiceTest {

	/** The instance administrator. */
	private static final User ADMIN = new User("admin", "Ad", "Min", "", null);

	static {
		// "admins" is the group that the shared storage setup grants administrator permissions to.
		ADMIN.addGroupIds(Set.of("admins"));
	}

	/** Registers the caches and services. */
	@BeforeAll
	static void registerServices() throws Exception {
		// Services must be registered before the lookups by id in the helper can find them.
		BackupRoundTripTest.registerCachesAndServices();
	}

	/** Posts to the target of the service as administrator and runs the job scheduled by it. */
	private static void postAndRunJob(StorageLayer storageLayer, String target, String content) throws Exception {
		// A fresh service instance is created and initialised for each call.
		ISolmeRioService service = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.GLOBAL, "instance-import/").getDeclaredConstructor().newInstance();
		// The specification loader and the lock provider are null here. The job trigger below does
		// get a specification loader.
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		// The content is the request body; for the project fetch it carries the project id.
		service.process(new HttpQuery(EHttpMethod.POST, target, Map.of(), Map.of(), Map.of(), content, new PairList<>()));
		// When process throws, as without credentials, the method ends before this point and no
		// job is read or run.
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("##maintenance##", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", storageLayer.getMessageBroker())
				.getAllAndClear();
		// Only the first drained job runs, and any exception it throws reaches the caller.
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(jobs.get(0).getTriggerName());
		trigger.init(jobs.get(0), storageLayer, new RecordingLogger(), new SpecificationLoader(), null, null, null, null);
		trigger.execute();
	}

	/**
	 * Fetching needs stored credentials; the global job fails without reaching the source and stays started; the
	 * project job records the failed download per project and finishes.
	 */
	@Test
	void importJobsRecordUnreachableSource() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(ADMIN);
		// Without stored credentials the global fetch is rejected with a bad request before any
		// job runs.
		assertThrows(BadRequestException.class, () -> postAndRunJob(storageLayer, "fetch-global", null));
		InstanceImportIndex index = storageLayer.openGlobalIndex(InstanceImportIndex.class);
		// Port 1 serves as a source the test expects to be unreachable.
		index.setCredentials(new InstanceCredentials("http://localhost:1/", "admin", "key"));
		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.CREDENTIALS_PRESENT));

		// The global job throws on the unreachable source and leaves the state at
		// GLOBAL_IMPORT_STARTED instead of resetting it.
		assertThrows(SolmeRioException.class, () -> postAndRunJob(storageLayer, "fetch-global", null));
		assertEquals(EInstanceImportState.GLOBAL_IMPORT_STARTED, index.getImportProgress().getState());

		// Setting the state skips the global phase so that the project fetch is accepted.
		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.GLOBAL_IMPORT_FINISHED));
		// Unlike the global job, the project job does not throw. It finishes the phase and records
		// the failed download per project.
		postAndRunJob(storageLayer, "fetch-projects", "p1");
		assertEquals(EInstanceImportState.PROJECT_IMPORT_FINISHED, index.getImportProgress().getState());
		ProjectImportState state = index.getProjectStates().get(0);
		assertEquals(EProjectImportState.IMPORT_FAILED, state.getState());
		assertTrue(state.getMessage().startsWith("Could not download backup"), state.getMessage());
	}

	/** A target that the service does not know answers 404 over HTTP. */
	@Test
	void unknownTargetIsNotFound() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(ADMIN);
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		// The request goes through the Jersey application with basic authentication, so the 404 is
		// the HTTP answer for an unknown sub-path.
		assertEquals(404, LoginServiceTest.send(LoginServiceTest.createApplication(storageLayer), "GET",
				"instance-import/nosuch", null, "Authorization", LoginServiceTest.basicAuth("admin", "key")).getStatus());
	}

	/**
	 * The project job imports a project from the source instance (a local server that hands out an exported backup)
	 * into the running server, whose cached project aliases then resolve the imported project's alias.
	 */
	@Test
	void projectImportRefreshesProjectAliases(@TempDir Path temp) throws Exception {
		// The backup contains project "p1" with alias "one".
		byte[] backup = Files.readAllBytes(BackupRoundTripTest.exportProject(temp));
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		source.createContext("/", exchange -> {
			// A request whose path ends in "export-backup" gets a 303 without a body (length -1)
			// and a Location carrying export id b1. Any other request gets 200 with the backup
			// bytes. The Location header is sent on both.
			boolean start = exchange.getRequestURI().getPath().endsWith("export-backup");
			exchange.getResponseHeaders().add("Location", "admin.html#backup?export-id=b1");
			exchange.sendResponseHeaders(start ? 303 : 200, start ? -1 : backup.length);
			if (!start) {
				exchange.getResponseBody().write(backup);
			}
			// Each exchange is closed after answering, so every request the job makes gets a
			// complete response.
			exchange.close();
		});
		source.start();
		try {
			StorageLayer storageLayer = BackupRoundTripTest.createStorageLayer();
			// The project index is opened before the import and reused after it, so the final
			// check reads the same cached aliases.
			ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class);
			// Confirms the alias does not resolve before the import, so the later check proves the
			// import added it.
			assertNull(projectIndex.resolveProject("one"));
			InstanceImportIndex index = storageLayer.openGlobalIndex(InstanceImportIndex.class);
			// The source URL is built from the port actually bound.
			index.setCredentials(new InstanceCredentials("http://127.0.0.1:" + source.getAddress().getPort() + "/",
					"admin", "key"));
			index.setImportProgress(new InstanceImportProgress(EInstanceImportState.GLOBAL_IMPORT_FINISHED));

			postAndRunJob(storageLayer, "fetch-projects", "p1");
			// The project state's message is passed as the assert message, so a failed import
			// shows its reason.
			assertEquals(EProjectImportState.IMPORTED_SUCCESSFULLY, index.getProjectStates().get(0).getState(), index.getProjectStates().get(0).getMessage());
			assertEquals("Project One", projectIndex.resolveProject("one").getName());
		} finally {
			// stop(0) stops the source server at once, in finally so it ends even when an assert
			// fails.
			source.stop(0);
		}
	}
}
