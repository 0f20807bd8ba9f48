package org.solmerio.engine.index.run;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for triggers which run after all other triggers.
 * <p>
 * Derived classes cannot configure their execution order, as
 * {@link #getExecutionOrderIndex()} is final.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase implements ICancelable {

	/** Opens the given index in the project partition. */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass) throws StorageException {
		// A null history access option is passed.
		return openIndexInProject(indexClass, null);
	}

	/** Opens the given index in the project partition with the given history access option. */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The project storage system is opened on each call from the current job's project name.
		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());
		return projectStorageSystem.openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the index of the given class under the given name in the project partition. */
	protected <T extends IProjectIndex> T openNamedIndexInProject(String name, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem().openProjectIndex(indexClass, name, historyAccessOption);
	}

	/** Opens the branching layer of the given store in the project partition. */
	protected IBranchingLayer openBranchingLayerInProject(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		return openProjectStorageSystem().openBranchingLayer(storeName, indexClass);
	}

	/** Opens the storage system of the project partition. */
	protected SchemaAwareStorageSystem openProjectStorageSystem() throws StorageException {
		return storageLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
	}

	/** Returns whether the trigger is canceled, i.e. the worker thread running it was interrupted. */
	@Override
	public boolean isCanceled() {
		return Thread.currentThread().isInterrupted();
	}

	/** Opens the given index in the global partition. */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/** Returns an {@link org.solmerio.engine.persistence.store.IStore} in the project partition. */
	protected <T extends IStorageIndex> IStore openRawStoreInProject(String storeName, Class<T> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());
		return projectStorageSystem.openStoreChecked(storeName, indexClass, projectStorageSystem, true, null);
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		return storageLayer.openGlobalStorageSystem();
	}

	/** Returns the ID of the project of the current job. */
	protected String getProjectId() {
		// The ID is the job descriptor's project name, while the alias is resolved separately.
		return jobDescriptor.getProjectName();
	}

	/** Returns the alias of the project of the current job. */
	protected String getProjectAlias() throws StorageException {
		// Resolving the alias needs the global storage system, which is opened on each call.
		return ProjectUtils.resolveProjectAlias(jobDescriptor.getProjectName(),
				storageLayer.openGlobalStorageSystem());
	}

	/** Returns the storage layer. */
	protected StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/** All jobs of this run after all others. */
	@Override
	public final int getExecutionOrderIndex() {
		// Fixed at Integer.MAX_VALUE - 2 (2147483645) and final, so subclasses cannot move it.
		// Only an index higher than this would order after these triggers.
		return Integer.MAX_VALUE - 2;
	}

	/** These triggers are not preserved in case of a rollback. */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Jobs of these triggers are dropped on rollback.
		return false;
	}

}
