package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;

/** Stores some meta-data about an external analysis session. */
public class ExternalAnalysisSessionInfo implements Serializable {
	private static final long serialVersionUID = 1;

	private final String sessionId;
	private final CommitDescriptor commit;
	private final String username;
	private final String message;

	/** The partition that this upload is stored to */
	private final String partition;

	/** true, as long as the session has not been committed yet */
	private boolean open = true;

	/** Whether the upload is to be moved to the last commit after storage */
	private final boolean moveUploadToLastCommit;

	/** Timestamp for when the upload is finished in ms since 1970 */
	private final long uploadTimestamp;

	/**
	 * The selected external storage backend to which the commit session is linked to, can be null to disable
	 * persistence storage (only used for conversion)
	 */
	private final @Nullable ExternalStorageBackend targetStorage;

	/** The largest individual report size within this session */
	private long maxReportSize = 0L;

	public ExternalAnalysisSessionInfo(String sessionId, @Nullable ExternalStorageBackend targetStorage,
			CommitDescriptor commit, String username, String message, String partition,
			boolean moveUploadToLastCommit, long uploadTimestamp) throws StorageException {
		this.sessionId = sessionId;
		this.targetStorage = targetStorage;
		this.commit = commit;
		this.username = username;
		this.message = message;
		// An invalid partition name aborts construction, so every instance holds a validated
		// partition.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
		this.moveUploadToLastCommit = moveUploadToLastCommit;
		this.uploadTimestamp = uploadTimestamp;
	}

	public String getSessionId() {
		return sessionId;
	}

	public @Nullable ExternalStorageBackend getTargetStorage() {
		return targetStorage;
	}

	/** Returns the commit for which the import was done. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the username of the user running the external analysis import. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message for the import. */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the message with the respective partition (@see {@link ExternalAnalysisPartitionIndex}) appended to the
	 * message
	 */
	public String getMessageWithPartition() {
		// For example, message "Upload" with partition "tests" gives "Upload (tests)".
		return message + " (" + partition + ")";
	}

	/** Return the partition */
	public String getPartition() {
		return partition;
	}

	/** Gets whether the uploaded session is open for writing (i.e. not committed) */
	public boolean isOpen() {
		return open;
	}

	/** Set's this session to committed */
	public void setCommitted() {
		// One-way: no method reopens a session.
		this.open = false;
	}

	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	/** Returns the upload timestamp in MS since 1970 */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the largest individual report size within this session. */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}

	/**
	 * Only report-type infos count, measured by the length of their data. The value only grows;
	 * reports of 10, 250 and 40 give 250. It is kept in memory until the session is written back.
	 */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (ExternalAnalysisImportInfoReport reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().stream().mapToInt(String::length).sum());
		}
	}
}
