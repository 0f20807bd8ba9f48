/*
 * Runs a snapshot creation as a status-reporting trigger. It reads the options from the shared
 * status, builds each global contributor once, and builds each project contributor once per
 * filtered project or alias. Every resulting comparison input is appended to the status. The
 * workload is set before any contributor runs, so progress is measured against a known total.
 * Global contributions are gathered first, then projects in list order, all with the same end
 * timestamp so every input describes the same point in history.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

public class InstanceComparisonSnapshotCreationTrigger
		extends
		StatusReportingTriggerBase<InstanceComparisonSnapshotCreation, InstanceComparisonSnapshotCreationIndex> {
	/**
	 * Registers InstanceComparisonSnapshotCreationIndex as the index class for the base trigger.
	 */
	public InstanceComparisonSnapshotCreationTrigger() {
		super(InstanceComparisonSnapshotCreationIndex.class);
	}

	/**
	 * All supported global comparison contributors.
	 */
	public static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet.of(
			UserGroupComparisonContributor::new,
			MaintenanceLogErrorsComparisonContributor::new);

	/**
	 * All supported project comparison contributors.
	 */
	public static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(RepositoryActivityComparisonContributor::new,
					MetricsComparisonContributor::new,
					FindingsComparisonContributor::new,
					FilePathsComparisonContributor::new,
					WorkerLogErrorsComparisonContributor::new,
					ParseLogErrorsComparisonContributor::new);

	@Override
	protected void performAction() throws SolmeRioException {
		try {
			performActionUnsafe();
		} catch (Exception e) {
			// Records the failure on the status before rethrowing, so the failure shows in the
			// status as well as reaching the caller.
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws StorageException {
		InstanceComparisonSnapshotCreationOptions options = status.getOptions();
		List<String> projectsOrAliases = options.getFilteredProjectsOrAliases();
		// One unit per global contributor plus one per project contributor per project. With the 2
		// global contributors, 3 filtered projects and the 6 project contributors this gives 2 + 3
		// × 6 = 20.
		status.setWorkload(
				GLOBAL_COMPARISON_CONTRIBUTORS.size() + projectsOrAliases.size() * PROJECT_COMPARISON_CONTRIBUTORS
						.size());

		for (GlobalComparisonContributorFactory globalComparisonContributor : GLOBAL_COMPARISON_CONTRIBUTORS) {
			GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor
					.create(storageLayer, options.getEndTimestamp());
			status.addGlobalComparisonContribution(comparisonContributor.createComparisonInput());
		}

		// Opened once outside the loops. Each project or alias is resolved through it, and the
		// contributor receives both the resolved value and the original string.
		ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class);
		for (String projectOrAlias : projectsOrAliases) {
			for (ProjectComparisonContributorFactory projectComparisonContributor : PROJECT_COMPARISON_CONTRIBUTORS) {
				ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor
						.create(storageLayer, projectIndex.resolveAlias(projectOrAlias), projectOrAlias,
								options.getEndTimestamp());
				status.addProjectComparisonContribution(comparisonContributor.createComparisonInput());
			}
		}

		// Reached only when every create and createComparisonInput call succeeded. An exception
		// from any of them skips this line and goes to the failure path in performAction.
		status.setCompleted();
	}
}
