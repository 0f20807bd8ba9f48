package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A job executing the named trigger. */
@ExportToJavaScript
public class JobDescriptor implements Serializable {
	/** Standard version UID. */
	private static final long serialVersionUID = 1L;

	/** The project name. */
	@JsonProperty("projectName")
	private final String projectName;

	/** The type of the trigger to schedule. */
	@JsonIgnore
	private final ETriggerType triggerType;

	/** The name of the trigger to schedule, needs to be unique in all triggers of the given type. */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The commit descriptor the job will be scheduled for. */
	@JsonProperty("schedulingCommit")
	private final CommitDescriptor schedulingCommit;

	/**
	 * Optional parameter for this trigger job. Currently this may only be set if
	 * the trigger type is {@link ETriggerType#PRIVILEGED}
	 */
	@JsonIgnore
	private final String parameter;

	/**
	 * Flag determining whether this job is relevant for rollbacks. Should be
	 * <code>true</code> for job execution triggers.
	 */
	@JsonIgnore
	private final boolean rollbackRelevant;

	/** A flag whether the trigger and any trigger scheduled by it will run without interruption */
	@JsonIgnore
	private final boolean isCritical;

	/** The reason the job was scheduled. */
	@JsonIgnore
	private final String schedulingReason;

	/** Constructor */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
						 CommitDescriptor schedulingCommit, boolean rollbackRelevant, String schedulingReason) {
		// Non-privileged jobs never carry a parameter and are never critical; both are fixed to
		// null and false here.
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false, schedulingReason);
	}

	/** Constructor for {@link PrivilegedTriggerBase}. */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String schedulingReason) {
		// Delegates with a null parameter, so the job is rollback-relevant and not critical.
		this(projectName, triggerClass, schedulingCommit, null, false, schedulingReason);
	}

	/** Constructor for {@link PrivilegedTriggerBase}. */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit,
						 boolean isCritical, String schedulingReason) {
		// Same as the four-argument form but lets the caller mark the job critical; the parameter
		// stays null.
		this(projectName, triggerClass, schedulingCommit, null, isCritical, schedulingReason);
	}

	/** Constructor for {@link PrivilegedTriggerBase} with parameter. */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, String schedulingReason) {
		// Every privileged job is rollback-relevant, and its trigger name is the class's fully
		// qualified name. For example, two descriptors for the same class always share a trigger
		// name. A null triggerClass throws a NullPointerException here.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, false,
				schedulingReason);
	}

	/** Constructor for {@link PrivilegedTriggerBase} with parameter. */
	private JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter,
						  boolean isCritical, String schedulingReason) {
		// Shared path for privileged jobs that fixes rollbackRelevant to true while passing
		// isCritical through.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter,
				isCritical, schedulingReason);
	}

	/** Constructor. */
	private JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String parameter,
						  boolean isCritical, String schedulingReason) {
		// Only projectName, triggerName and schedulingCommit are written to JSON. The other fields
		// are @JsonIgnore and survive only Java serialization.
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
	}

	/** Project name. */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the internal id of the project, under which the project's data is stored. The project name of a job is
	 * the project's (internal) id.
	 */
	@JsonIgnore
	public InternalProjectId getInternalProjectId() {
		return new InternalProjectId(projectName);
	}

	/** Trigger type. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/** Trigger name. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Commit for scheduled triggers. May be <code>null</code>. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Parameter. */
	public String getParameter() {
		return parameter;
	}

	/** Rollback relevant. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/**
	 * Returns true when the trigger and all of its sub-triggers are defined as critical, i.e. expected to run to
	 * completion without being interrupted by a highly resource-consuming job
	 */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Creates a job for a {@link PrivilegedTriggerBase trigger} that is not
	 * associated to a specific project, but executes on platform level.
	 * <p>
	 * <b>NOTE: Use with care as code executed this way may mess up consistency
	 * in the database</b>
	 */
	public static JobDescriptor createMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass,
			String schedulingReason) {
		return createMaintenanceTriggerWithParameter(triggerClass, null, schedulingReason);
	}

	/**
	 * Creates a job for a {@link PrivilegedTriggerBase trigger} that is not
	 * associated to a specific project, but executes on platform level.
	 * <p>
	 * <b>NOTE: Use with care as code executed this way may mess up consistency
	 * in the database</b>
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass,
			String parameter,
			String schedulingReason) {
		// Maintenance jobs use the fixed project name "##maintenance##" and a null commit, so
		// getSchedulingCommit returns null for them.
		return new JobDescriptor("##maintenance##", triggerClass, null, parameter,
				schedulingReason);
	}

	/** The reason the job was scheduled. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	public String toString() {
		// A missing commit prints as "(@null)", e.g. "##maintenance##/<class name> (@null)".
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

}
