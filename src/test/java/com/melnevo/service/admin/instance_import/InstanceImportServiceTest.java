package com.melnevo.service.admin.instance_import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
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

	/** Registers the services. */
	@BeforeAll
	static void registerServices() {
		ServiceRegistry.getInstance().findAndRegisterServices();
	}

	/** Posts to the target of the service as administrator and runs the job scheduled by it. */
	private static void postAndRunJob(StorageLayer storageLayer, String target, String content) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.GLOBAL, "instance-import/").getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		service.process(new HttpQuery(EHttpMethod.POST, target, Map.of(), Map.of(), Map.of(), content, new PairList<>()));
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("##maintenance##", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", storageLayer.getMessageBroker())
				.getAllAndClear();
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(jobs.get(0).getTriggerName());
		trigger.init(jobs.get(0), storageLayer, new RecordingLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/**
	 * Fetching needs stored credentials; the global job fails without reaching the source and stays started; the
	 * project job records the failed download per project and finishes.
	 */
	@Test
	void importJobsRecordUnreachableSource() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(ADMIN);
		assertThrows(BadRequestException.class, () -> postAndRunJob(storageLayer, "fetch-global", null));
		InstanceImportIndex index = storageLayer.openGlobalIndex(InstanceImportIndex.class);
		index.setCredentials(new InstanceCredentials("http://localhost:1/", "admin", "key"));
		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.CREDENTIALS_PRESENT));

		assertThrows(SolmeRioException.class, () -> postAndRunJob(storageLayer, "fetch-global", null));
		assertEquals(EInstanceImportState.GLOBAL_IMPORT_STARTED, index.getImportProgress().getState());

		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.GLOBAL_IMPORT_FINISHED));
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
		assertEquals(404, LoginServiceTest.send(LoginServiceTest.createApplication(storageLayer), "GET",
				"instance-import/nosuch", null, "Authorization", LoginServiceTest.basicAuth("admin", "key")).getStatus());
	}
}
