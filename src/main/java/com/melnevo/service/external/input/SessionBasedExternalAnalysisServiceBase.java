package com.melnevo.service.external.input;

import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base class for services that upload external analysis results (e.g. coverage or findings
 * reports) through an upload session: a session is created for a commit, the parsed results are
 * inserted into it, and committing the session schedules the integration of the results. Uploaded results are
 * deleted by partition or by commit.
 */
public abstract class SessionBasedExternalAnalysisServiceBase extends SolmeRioServiceBase {

	/** The name of the parameter with the message describing the upload. */
	public static final String MESSAGE_PARAMETER = "message";

	/** The name of the parameter with the partition to store the results into. */
	public static final String PARTITION_PARAMETER = "partition";

	/**
	 * The name of the parameter that moves the upload timestamp to the next free timestamp if there
	 * already is a commit or session at the given one.
	 */
	public static final String ADJUST_TIMESTAMP_PARAMETER = "adjusttimestamp";

	/**
	 * The name of the parameter that moves the upload to the latest commit before the given
	 * timestamp when integrating.
	 */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER = "movetolastcommit";

	/**
	 * Creates a new open upload session for the commit given by the query parameter
	 * {@value SolmeRioServiceBase#COMMIT_PARAMETER} (the current time on the default branch if
	 * absent), with the message and partition from the query.
	 *
	 * @throws BadRequestException
	 *             if the message or partition is missing or the commit is malformed.
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		query.requireParameter(PARTITION_PARAMETER);
		String message = query.getStringParameter(MESSAGE_PARAMETER);
		if (message == null) {
			message = getDefaultMessage(query);
		}
		String partition = query.getStringParameter(PARTITION_PARAMETER);

		CommitDescriptor commit = getArtificialCommit(query);
		if (query.getBooleanParameter(ADJUST_TIMESTAMP_PARAMETER)) {
			commit = findFreeCommit(commit, sessionIndex);
		}

		ExternalStorageBackend targetStorage = StorageBackendLookup.selectStorageBackend(
				IndexLayer.of(getServiceInfo().getStorageLayer()).openGlobalStorageSystem(), getProjectStorageSystem())
				.orElse(null);
		return sessionIndex.createSessionInfoForCommit(commit, targetStorage, getUser().getUsername(), message, partition,
				query.getBooleanParameter(MOVE_TO_LAST_COMMIT_PARAMETER));
	}

	/**
	 * Returns the commit to upload to; by default the one given by the query parameter
	 * {@value SolmeRioServiceBase#COMMIT_PARAMETER}.
	 */
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		return parseUploadCommit(query.getStringParameter(COMMIT_PARAMETER));
	}

	/**
	 * Returns the message of a session whose query has no message. By default a message is
	 * required.
	 *
	 * @throws BadRequestException
	 *             if the query must give a message.
	 */
	protected String getDefaultMessage(HttpQuery query) throws BadRequestException {
		query.requireParameter(MESSAGE_PARAMETER);
		return query.getStringParameter(MESSAGE_PARAMETER);
	}

	/**
	 * Parses the commit to upload to. The value may be a timestamp (on the default branch) or
	 * <code>branch:timestamp</code>; <code>null</code> denotes the current time on the default
	 * branch.
	 */
	private CommitDescriptor parseUploadCommit(String value) throws BadRequestException, StorageException {
		String branch = null;
		String timestamp = value;
		if (value != null && value.contains(":")) {
			int separator = value.lastIndexOf(':');
			branch = value.substring(0, separator);
			timestamp = value.substring(separator + 1);
		}
		if (branch == null || branch.isEmpty()) {
			branch = getDefaultBranchName();
		}

		long time = System.currentTimeMillis();
		if (timestamp != null && !timestamp.isEmpty()) {
			try {
				time = Long.parseLong(timestamp.trim());
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid upload timestamp '" + value
						+ "'. Expected a timestamp in milliseconds, optionally prefixed by 'branch:'.", e);
			}
		}

		if (branch == null) {
			return CommitDescriptor.createUnbranchedDescriptor(time);
		}
		return new CommitDescriptor(branch, time);
	}

	/**
	 * Returns the first commit on the same branch at or after the given one for which there is
	 * neither a repository commit nor an upload session yet.
	 */
	private CommitDescriptor findFreeCommit(CommitDescriptor commit, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		CommitDescriptorIndex commitIndex = openCommitDescriptorIndex();
		CommitDescriptor candidate = commit;
		while (sessionIndex.getSessionIdByCommit(candidate) != null || commitIndex.getCommit(candidate) != null) {
			candidate = new CommitDescriptor(candidate.getBranchName(), candidate.getTimestamp() + 1);
		}
		return candidate;
	}

	/** Inserts the parsed results into the (open) session. */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session, importInfos);
	}

	/**
	 * Schedules the deletion of uploaded results: of all commits of the partition given by the query, else of the
	 * commit that the query names (see {@link #getArtificialCommit(HttpQuery)}).
	 */
	protected void scheduleDeletion(HttpQuery query) throws ServiceException, StorageException {
		String partition = query.getStringParameter(PARTITION_PARAMETER);
		JobDescriptor deletionJob;
		if (partition != null) {
			deletionJob = new JobDescriptor(getServiceInfo().getProjectId(), DeleteExternalAnalysisPartitionTrigger.class,
					null, partition, "Scheduled to delete the external data of partition " + partition);
		} else {
			CommitDescriptor commit = getArtificialCommit(query);
			deletionJob = new JobDescriptor(getServiceInfo().getProjectId(), DeleteExternalAnalysisResultTrigger.class,
					commit, "Scheduled to delete the external data of commit " + commit);
		}
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), deletionJob);
	}

	/**
	 * Commits the session and schedules the integration of its results, or their storing in the external storage
	 * backend if the session has one. If the session was already scheduled by someone else, no further job is
	 * scheduled.
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
		if (sessionIndex.markSessionAsScheduled(session)) {
			Class<? extends PrivilegedTriggerBase> trigger = IntegrateImportedAnalysisResultsTrigger.class;
			if (session.getTargetStorage() != null) {
				trigger = StoreAnalysisResultsInExternalStorageTrigger.class;
			}
			JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectId(), trigger, session.getCommit(),
					"Scheduled to integrate external data for session " + session);
			SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), integrationJob);
		}
	}
}
