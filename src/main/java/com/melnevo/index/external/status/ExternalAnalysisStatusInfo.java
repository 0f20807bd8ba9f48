package com.melnevo.index.external.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The processing status of external analysis results at a commit: the partitions concerned, the upload message and
 * the processing steps passed so far, oldest first.
 */
public class ExternalAnalysisStatusInfo implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The commit the results were stored at. */
	private CommitDescriptor commit;

	/** Whether the results come from an upload (rather than e.g. an import by a connector). */
	private final boolean upload;

	/** The time of the upload, or the commit timestamp if unknown. */
	private final long uploadTimestamp;

	/** The message of the upload, may be {@code null}. */
	private String message;

	/** The partitions concerned. */
	private final Set<String> partitions = new LinkedHashSet<>();

	/** The processing steps passed so far, oldest first. */
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** Constructor, using the commit timestamp as upload timestamp. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean upload) {
		this(commit, upload, commit.getTimestamp());
	}

	/** Constructor. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean upload, long uploadTimestamp) {
		this.commit = commit;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Returns the commit the results were stored at. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit the results were stored at. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns whether the results come from an upload. */
	public boolean isUpload() {
		return upload;
	}

	/** Returns the time of the upload. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the message of the upload, may be {@code null}. */
	public String getMessage() {
		return message;
	}

	/** Sets the message of the upload. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the partitions concerned. */
	public Set<String> getPartitions() {
		return partitions;
	}

	/** Adds a partition concerned. {@code null} is ignored. */
	public void addPartition(String partition) {
		if (partition != null) {
			partitions.add(partition);
		}
	}

	/** Returns the processing steps passed so far, oldest first. */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		return processingSteps;
	}

	/** Adds a processing step. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
	}
}
