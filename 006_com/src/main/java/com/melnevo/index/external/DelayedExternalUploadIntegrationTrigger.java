/*
 * Finds external upload sessions that are not yet scheduled in every project, and schedules an
 * integration job for each one. execute walks all project keys, opens each project's storage
 * system and session index, and hands each unscheduled session id to scheduleIntegrationJob. That
 * method logs and skips sessions that are missing or still open. Otherwise it marks the session as
 * scheduled and submits the job only when the marking returns true. The job runs on the commit
 * recorded in the session itself.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger to check if there are sessions that have not been scheduled for integration yet. This trigger is
 * responsible for starting the integration job for those sessions.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws StorageException {
		for (String project : getAllProjects()) {
			SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			// Only sessions not yet marked as scheduled. An empty list logs nothing and schedules
			// nothing.
			List<String> allSessionIds = sessionIndex.getAllUnscheduledSessionIds();
			if (!allSessionIds.isEmpty()) {
				getLogger().info("Processing sessions " + allSessionIds + " for project " + project);
			}

			for (String sessionId : allSessionIds) {
				scheduleIntegrationJob(project, sessionIndex, sessionId);
			}
		}
	}

	private List<String> getAllProjects() throws StorageException {
		// Every key of the project index is treated as a project name.
		return IndexUtils.openProjectIndex(storageLayer).getAllKeys();
	}

	private static ExternalAnalysisImportSessionIndex openSessionIndex(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, /* index path */ null);
	}

	private SchemaAwareStorageSystem openProjectStorageSystem(String project) throws StorageException {
		return storageLayer.openProjectStorageSystem(project);
	}

	private void scheduleIntegrationJob(String project, ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		// An id listed as unscheduled may still have no session info. It is warned about and
		// skipped, and the remaining ids are still processed.
		if (!session.isPresent()) {
			getLogger().warn("Session with ID " + sessionId + " not found in session index");
			return;
		}
		// Open sessions return before markSessionAsScheduled, so their entry in the index is left
		// unchanged.
		if (session.get().isOpen()) {
			getLogger().error(
					"Integration of open external upload session in project " + project + " with ID " + sessionId
							+ " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		getLogger().info("Scheduling integration job for delayed external upload: " + session);
		// Marking comes before scheduling. When the marking returns false, no job is created.
		if (sessionIndex.markSessionAsScheduled(session.get())) {
			JobDescriptor integrationJob = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
					getSchedulingCommit(session.get()),
					"Scheduled to integrate external data for session " + session.get().toString());
			SchedulerCommunicator.scheduleExternalJob(storageLayer, integrationJob);
		}
	}

	/**
	 * Get scheduling commit for the job. We just use the commit where the external upload was scheduled.
	 */
	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		// Uses the commit stored in the session, not the current head.
		return session.getCommit();
	}

}
