/*
 * Copies one project's data into another: execute opens both projects' raw storage systems and
 * index schemas, copies each source store that uses the BACKUP option and is also declared in the
 * target schema, warns about the rest, and finally resumes the target project if it is paused.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Copy trigger.
 */
public class CopyProjectDataTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		String fromProject = jobDescriptor.getProjectName();
		// The target project name comes from the job parameter, while the source is the job's own
		// project.
		String toProject = jobDescriptor.getParameter();

		IStorageSystemProvider rawStorageSystemProvider = storageLayer.getRawStorageSystemProvider();
		IStorageSystem fromProjectPartition = rawStorageSystemProvider.openStorageSystem(fromProject);
		IStorageSystem toProjectPartition = rawStorageSystemProvider.openStorageSystem(toProject);

		IndexSchema fromIndexSchema = IndexSchema.load(fromProjectPartition);
		IndexSchema toIndexSchema = IndexSchema.load(toProjectPartition);

		for (String storeName : fromIndexSchema.getEntryNames()) {
			if (!fromIndexSchema.isStoreUsingOption(storeName, EStorageOption.BACKUP)) {
				continue;
			}

			// A backup store that the target schema does not declare is skipped with a warning, so
			// the copy does not fail.
			if (toIndexSchema.getEntry(storeName) != null) {
				StorageUtils.copyStore(fromProjectPartition.openStore(storeName), toProjectPartition.openStore(storeName));
			} else {
				getLogger().warn("Ignored store " + storeName + " during copying data from project " + fromProject +
						" to project " + toProject);
			}
		}

		// Resuming comes after the loop, once every matching store has been copied.
		ProjectSchedulingFilter.resumeProjectIfPaused(toProject, storageLayer.openGlobalStorageSystem());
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
}
