package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A comparison of the snapshots of this instance and a remote instance, with its status and results. It is stored
 * when requested and filled by the trigger that computes it.
 */
public class InstanceComparisonComputation implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the comparison. */
	private final String id;

	/** The options of the comparison. */
	private final InstanceComparisonComputationOptions options;

	/** The time the comparison was requested, in milliseconds since the epoch. */
	private final long createdOn = System.currentTimeMillis();

	/** The status of the computation. */
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The message of the error that made the computation fail, {@code null} if it did not fail. */
	private String errorMessage;

	/** The name of the remote instance. */
	private String remoteInstanceName;

	/** The version of the remote instance. */
	private String remoteInstanceMelnevoVersion;

	/** The projects of both instances. */
	private final Set<String> processedProjects = new TreeSet<>();

	/** The results of the global comparisons. */
	private final List<GlobalComparisonResult> globalResults = new ArrayList<>();

	/** The results of the project comparisons. */
	private final List<ProjectComparisonResult> projectResults = new ArrayList<>();

	/** The global contributions that exist only on the local instance. */
	private final List<GlobalComparisonContributionBase> unprocessedLocalGlobalInputs = new ArrayList<>();

	/** The global contributions that exist only on the remote instance. */
	private final List<GlobalComparisonContributionBase> unprocessedRemoteGlobalInputs = new ArrayList<>();

	/** The project contributions that exist only on the local instance. */
	private final List<ProjectComparisonContributionBase> unprocessedLocalProjectInputs = new ArrayList<>();

	/** The project contributions that exist only on the remote instance. */
	private final List<ProjectComparisonContributionBase> unprocessedRemoteProjectInputs = new ArrayList<>();

	/** Constructor. */
	public InstanceComparisonComputation(String id, InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
	}

	/** Returns the id of the comparison. */
	public String getId() {
		return id;
	}

	/** Returns the options of the comparison. */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/** Returns the time the comparison was requested, in milliseconds since the epoch. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the status of the computation. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns the message of the error that made the computation fail, {@code null} if it did not fail. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Marks the computation as completed successfully. */
	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Marks the computation as failed because of the given error. */
	public void setFailed(Throwable error) {
		status = EInstanceComparisonStatus.FAILURE;
		errorMessage = error.getMessage();
	}

	/** Sets the name of the remote instance. */
	public void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	/** Returns the name of the remote instance. */
	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	/** Sets the version of the remote instance. */
	public void setRemoteInstanceMelnevoVersion(String remoteInstanceMelnevoVersion) {
		this.remoteInstanceMelnevoVersion = remoteInstanceMelnevoVersion;
	}

	/** Returns the version of the remote instance. */
	public String getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	/** Adds projects of the compared instances. */
	public void addProcessedProjects(Set<String> projects) {
		processedProjects.addAll(projects);
	}

	/** Returns the projects of the compared instances. */
	public Set<String> getProcessedProjects() {
		return processedProjects;
	}

	/** Adds the result of a global comparison. */
	public void addGlobalResult(GlobalComparisonResult result) {
		globalResults.add(result);
	}

	/** Returns the results of the global comparisons. */
	public List<GlobalComparisonResult> getGlobalResults() {
		return globalResults;
	}

	/** Adds the result of a project comparison. */
	public void addProjectResult(ProjectComparisonResult result) {
		projectResults.add(result);
	}

	/** Returns the results of the project comparisons. */
	public List<ProjectComparisonResult> getProjectResults() {
		return projectResults;
	}

	/** Adds global contributions that could not be compared because they exist on one instance only. */
	public void addUnprocessedGlobalInputs(List<GlobalComparisonContributionBase> onlyLocal,
			List<GlobalComparisonContributionBase> onlyRemote) {
		unprocessedLocalGlobalInputs.addAll(onlyLocal);
		unprocessedRemoteGlobalInputs.addAll(onlyRemote);
	}

	/** Adds project contributions that could not be compared because they exist on one instance only. */
	public void addUnprocessedProjectInputs(List<ProjectComparisonContributionBase> onlyLocal,
			List<ProjectComparisonContributionBase> onlyRemote) {
		unprocessedLocalProjectInputs.addAll(onlyLocal);
		unprocessedRemoteProjectInputs.addAll(onlyRemote);
	}
}
