/*
 * Marks an existing project as being analyzed again in the global project index. execute looks up
 * the project by the job's name, sets its reanalyzing flag and writes the entry back. The
 * remaining methods tell the scheduler what to do after the trigger (reanalyze the project), that
 * it runs first, fully isolated, and is expensive.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Starts the analysis of a project from scratch: marks the project as being analyzed again; the
 * scheduler then recreates the project from its configuration (see
 * {@link EPostTriggerSchedulerAction#REANALYZE_PROJECT}).
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(jobDescriptor.getProjectName());
		// An unknown project name only logs a warning and changes nothing in the index.
		if (projectInfo == null) {
			getLogger().warn("Project " + jobDescriptor.getProjectName() + " to analyze again does not exist.");
			return;
		}
		projectInfo.setReanalyzing(true);
		// Stores the updated entry so that the reanalyzing flag set above is kept in the index.
		projectIndex.setProject(projectInfo);
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return HIGHEST_PRIORITY_EXECUTION_ORDER;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
