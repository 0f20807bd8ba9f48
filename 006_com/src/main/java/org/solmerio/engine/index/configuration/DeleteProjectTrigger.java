/*
 * Deletes a project as a privileged trigger: it removes the project's raw storage system, drops
 * its entry from the global project index and invalidates the storage caches, then reports
 * DELETE_PROJECT as the scheduler's action after the trigger.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements the deletion of a project.
 */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String projectId = jobDescriptor.getProjectName();
		// The project to delete is the job's own project, and its whole raw storage system is
		// removed under that name.
		storageLayer.getRawStorageSystemProvider().removeStorageSystem(projectId);

		ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class, null);
		projectIndex.removeValue(projectId);

		// Caches are invalidated after both removals so that none of them keeps data of the
		// deleted project.
		storageLayer.getStorageCacheProvider().invalidateCaches();
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DELETE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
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
