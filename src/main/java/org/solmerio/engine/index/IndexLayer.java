package org.solmerio.engine.index;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The {@link StorageLayer} as seen by the index: opens the global storage system and the storage
 * systems of projects addressed by their public or internal ids. Project storage systems resolve
 * their history access through the project's commits (see {@link CommitResolvingStorageSystem}).
 */
public class IndexLayer extends StorageLayer {

	/** Creates an index layer without local storage directory. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		super(rawStorageSystemProvider, storageCacheProvider, messageBroker);
	}

	/**
	 * Returns the given storage layer as index layer: the layer itself if it is one, otherwise an index layer on the
	 * same storage systems, caches and message broker.
	 */
	public static IndexLayer of(StorageLayer storageLayer) {
		if (storageLayer instanceof IndexLayer) {
			return (IndexLayer) storageLayer;
		}
		return new IndexLayer(storageLayer.getRawStorageSystemProvider(), storageLayer.getStorageCacheProvider(),
				storageLayer.getMessageBroker());
	}

	/** Opens the global storage system, sharing the caches of the global partition. */
	@Override
	public GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return new GlobalStorageSystem(openRawGlobalStorageSystem(), getStorageSystemCacheProvider(GLOBAL_PARTITION));
	}

	/** Opens the global index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the global meta index (instance wide values). */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/**
	 * Opens the storage system of the project with the given internal id. Project indexes opened
	 * without branch read the project's default branch.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(InternalProjectId projectId)
			throws StorageException {
		return IndexUtils.openProjectStorageSystem(this, projectId.toString());
	}

	/**
	 * Opens the storage system of the project addressed by the given public id (project id or
	 * alias).
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(PublicProjectId projectId)
			throws StorageException {
		return openProjectStorageSystem(resolveToInternalProjectId(projectId));
	}

	/** Opens the storage system of the given project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo projectInfo) throws StorageException {
		return openProjectStorageSystem(projectInfo.getInternalId());
	}

	/** Opens the given project index in the storage system of the project with the given internal id. */
	public <T extends IProjectIndex> T openProjectIndex(InternalProjectId projectId, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Returns the primary public id of the project with the given internal id.
	 * 
	 * @throws StorageException
	 *             if no such project exists.
	 */
	public PublicProjectId resolveToPrimaryPublicProjectId(InternalProjectId projectId) throws StorageException {
		ProjectInfo projectInfo = openProjectIndex().getProjectWithoutAliasResolution(projectId.toString());
		if (projectInfo == null) {
			throw new StorageException("No project with internal id '" + projectId + "' exists");
		}
		return projectInfo.getPrimaryPublicId();
	}

	/** Returns the internal id of the project addressed by the given public id (project id or alias). */
	private InternalProjectId resolveToInternalProjectId(PublicProjectId projectId) throws StorageException {
		ProjectInfo projectInfo = openProjectIndex().resolveProject(projectId.toString());
		if (projectInfo == null) {
			// Unknown ids are passed on, so that opening fails with the missing schema of the project.
			return new InternalProjectId(projectId.toString());
		}
		return projectInfo.getInternalId();
	}
}
