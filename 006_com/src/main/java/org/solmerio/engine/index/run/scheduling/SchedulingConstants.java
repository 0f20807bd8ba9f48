package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Constants and helper methods used for scheduling.
 */
public class SchedulingConstants {

	/**
	 * All maintenance jobs are executed for this project name.
	 */
	public final static String MAINTENANCE_PROJECT_NAME = "##maintenance##";

	/**
	 * All branches in a project index or repository whose name starts with this prefix are ignored.
	 */
	public static final String IGNORED_BRANCHES_PREFIX = "-ignored-";

	/**
	 * Returns {@code true} if the given commit resides on an ignored branch, {@code false} otherwise.
	 */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		// A case-sensitive prefix test: "-ignored-feature" is ignored, "feature-ignored-" is not.
		return commit.getBranchName().startsWith(IGNORED_BRANCHES_PREFIX);
	}

	/** Returns {@code true} if the given project is the maintenance project, {@code false} otherwise. */
	public static boolean isMaintenance(String projectName) {
		// Calling equals on the constant makes a null name yield false.
		return MAINTENANCE_PROJECT_NAME.equals(projectName);
	}

	/**
	 * Returns {@code true} if the given job is a ReanalyzeProjectTrigger or DeleteProjectTrigger, {@code false} otherwise.
	 */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		// Compares fully qualified class names, so subclasses of these triggers do not match.
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}

}
