/*
 * Checks that the scheduled trigger starts an integration job only for an upload session that is
 * committed. The test builds an in-memory storage layer and registers project "p". It creates one
 * committed session and one open session in the project's session index, then runs the trigger
 * once. It reads the jobs from the project's durable list of externally scheduled jobs and checks
 * which session is still unscheduled.
 */
package com.melnevo.index.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the scheduled trigger that starts the integration of committed upload sessions. */
class DelayedExternalUploadIntegrationTriggerTest {

	/** Registers the cache of project aliases that the project index needs. */
	@BeforeAll
	static void registerCaches() {
		// The alias cache factory is registered before any storage layer creates its cache
		// provider.
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
	}

	/**
	 * A committed, unscheduled session gets an integration job at its commit and is marked as scheduled; an open
	 * session is left unscheduled without a job.
	 */
	@Test
	void schedulesIntegrationOfCommittedSessions() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		// The same broker carries the cache messages and backs the durable job list that is read
		// at the end.
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// Both schemas are saved before project "p" is registered and its indexes are opened.
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		// The session index is opened with no history option.
		ExternalAnalysisImportSessionIndex sessions = storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		CommitDescriptor commit = new CommitDescriptor("main", 10);
		ExternalAnalysisSessionInfo committed = sessions.createSessionInfoForCommit(commit, null, "bob", "m", "unit",
				false);
		// The committed state is set on the session info and written back with setSessionInfo.
		committed.setCommitted();
		sessions.setSessionInfo(committed.getSessionId(), committed);
		// The second session, at main@20, is never committed, so it must not be scheduled.
		ExternalAnalysisSessionInfo open = sessions.createSessionInfoForCommit(new CommitDescriptor("main", 20), null,
				"bob", "m", "unit", false);

		// The trigger is created from its class name. The job descriptor has no project, and the
		// other collaborators passed to init are null.
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase
				.createTrigger(DelayedExternalUploadIntegrationTrigger.class.getName());
		trigger.init(new JobDescriptor(null, DelayedExternalUploadIntegrationTrigger.class, null, "test"),
				storageLayer, new NoOpLogger(), null, null, null, null, null);
		trigger.execute();

		// getAllAndClear returns the queued jobs and empties the list.
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("p", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", broker).getAllAndClear();
		// There is only one job, for the committed session at main@10, and the open session gets
		// none.
		assertEquals(1, jobs.size());
		assertEquals(IntegrateImportedAnalysisResultsTrigger.class.getName(), jobs.get(0).getTriggerName());
		assertEquals(commit, jobs.get(0).getSchedulingCommit());
		// The session index is opened again, and only the open session is still unscheduled.
		assertEquals(List.of(open.getSessionId()), storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null).getAllUnscheduledSessionIds());
	}
}
