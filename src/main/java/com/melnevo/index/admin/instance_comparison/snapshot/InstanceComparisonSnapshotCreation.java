package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A snapshot of this instance for comparison with another instance: the contributions (e.g. metric values or finding
 * counts) collected globally and per project, with the status and progress of the collection.
 */
public class InstanceComparisonSnapshotCreation implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the snapshot. */
	private final String id;

	/** The options of the snapshot. */
	private final InstanceComparisonSnapshotCreationOptions options;

	/** The name of the instance the snapshot was taken of. */
	private final String instanceName;

	/** The version of the instance the snapshot was taken of. */
	private final String melnevoVersion = EMelnevoVersion.CURRENT_VERSION.toString();

	/** The time the snapshot was requested, in milliseconds since the epoch. */
	private final long createdOn = System.currentTimeMillis();

	/** The status of the snapshot creation. */
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The message of the error that made the creation fail, {@code null} if it did not fail. */
	private String errorMessage;

	/** The number of contributions to collect. */
	private int workload = 0;

	/** The number of contributions collected so far. */
	private int collectedContributions = 0;

	/** The global contributions. */
	private final List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();

	/** The project contributions. */
	private final List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();

	/** The ids of the comparisons that use this snapshot. */
	private final Set<String> associatedComparisonComputationIds = new LinkedHashSet<>();

	/** Constructor. */
	public InstanceComparisonSnapshotCreation(String id, InstanceComparisonSnapshotCreationOptions options,
			String instanceName) {
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
	}

	/** Returns the id of the snapshot. */
	public String getId() {
		return id;
	}

	/** Returns the options of the snapshot. */
	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/** Returns the name of the instance the snapshot was taken of. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the version of the instance the snapshot was taken of. */
	public String getMelnevoVersion() {
		return melnevoVersion;
	}

	/** Returns the time the snapshot was requested, in milliseconds since the epoch. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the status of the snapshot creation. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns the message of the error that made the creation fail, {@code null} if it did not fail. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Marks the creation as completed successfully. */
	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Marks the creation as failed because of the given error. */
	public void setFailed(Throwable error) {
		status = EInstanceComparisonStatus.FAILURE;
		errorMessage = error.getMessage();
	}

	/** Sets the number of contributions to collect. */
	public void setWorkload(int workload) {
		this.workload = workload;
	}

	/** Returns the fraction of the contributions collected so far, between 0 and 1. */
	public double getProgress() {
		if (workload == 0) {
			return 0;
		}
		return Math.min(1, collectedContributions / (double) workload);
	}

	/** Adds a global contribution. */
	public void addGlobalComparisonContribution(GlobalComparisonContributionBase contribution) {
		globalComparisonInputs.add(contribution);
		collectedContributions += 1;
	}

	/** Adds a project contribution. */
	public void addProjectComparisonContribution(ProjectComparisonContributionBase contribution) {
		projectComparisonInputs.add(contribution);
		collectedContributions += 1;
	}

	/** Returns the global contributions. */
	public List<GlobalComparisonContributionBase> getGlobalComparisonInputs() {
		return globalComparisonInputs;
	}

	/** Returns the project contributions. */
	public List<ProjectComparisonContributionBase> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	/** Records that the comparison with the given id uses this snapshot. */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	/** Returns the ids of the comparisons that use this snapshot, in the order they were added. */
	public List<String> getAssociatedComparisonComputationIds() {
		return new ArrayList<>(associatedComparisonComputationIds);
	}
}
