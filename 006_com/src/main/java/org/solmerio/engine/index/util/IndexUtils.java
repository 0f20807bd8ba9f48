package org.solmerio.engine.index.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for working with indexes.
 */
public class IndexUtils {

	/**
	 * Returns global partition in the server. Use for getting the global indexes.
	 */
	public static SchemaAwareStorageSystem getGlobalPartition(
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(
				StorageLayer.GLOBAL_PARTITION));
	}

	/**
	 * Returns a global index by its class.
	 */
	public static <T extends IGlobalIndex> T openGlobalIndex(
			IStorageSystemProvider storageSystemProvider,
			Class<T> indexClass) throws StorageException {
		// Each call opens the global partition storage system anew.
		return getGlobalPartition(storageSystemProvider).openGlobalIndex(indexClass, null);
	}

	/** Opens the server option index from the given storage system. */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Opens the external credentials index from the given storage system. */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(
			SchemaAwareStorageSystem storageSystem) throws StorageException {
		return storageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/** Opens the token element index from the given project storage system. */
	public static TokenElementIndex openTokenElementIndex(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The store name "content" selects which TokenElementIndex is opened, since other indexes
		// of the same type use other names.
		return projectStorageSystem
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/**
	 * Opens the {@link RepositoryLogFileIndex} from the given project storage system.
	 */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/** Creates a {@link ProjectIndex} for a given {@link StorageLayer}. */
	public static ProjectIndex openProjectIndex(StorageLayer storageLayer) throws StorageException {
		return storageLayer.openGlobalIndex(ProjectIndex.class, null);
	}

	/**
	 * Creates a {@link AnalysisProfileIndex} for a given {@link StorageLayer}
	 */
	public static AnalysisProfileIndex openAnalysisProfileIndex(StorageLayer storageLayer)
			throws StorageException {
		return storageLayer.openGlobalIndex(AnalysisProfileIndex.class,
				null);
	}

	/**
	 * Creates a {@link SchemaAwareStorageSystem} for a given {@link StorageLayer} and a
	 * project-id.
	 * <p>
	 * Since the created storage system is not wrapped by a commit resolver, this storage system
	 * cannot be used for accessing project indexes.
	 */
	public static SchemaAwareStorageSystem openRawProjectStorageSystem(
			StorageLayer storageLayer, String projectId) throws StorageException {
		try {
			// The specific catch must stay before the general one. It keeps the
			// SchemaNotFoundException type, so callers can still tell a missing project from other
			// storage failures.
			return storageLayer.openProjectStorageSystem(projectId);
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectId
					+ "'. Probably, the name of the project was misspelled or the project "
					+ "does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + projectId + "'", e);
		}
	}

	/**
	 * Creates a {@link CommitResolvingStorageSystem} for a given {@link StorageLayer} and a
	 * project-id without the usage of a read cache
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(
			StorageLayer storageLayer, String projectId) throws StorageException {
		return openProjectStorageSystem(storageLayer, projectId, false);
	}

	/**
	 * Creates a {@link CommitResolvingStorageSystem} for a given {@link StorageLayer} and a
	 * project-id. Optionally uses a read cache
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(
			StorageLayer storageLayer, String projectId, boolean readCaching)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem =
				openRawProjectStorageSystem(storageLayer, projectId);
		IStorageSystem backingStore = storageSystem;
		// The same flag is passed on to CommitResolvingStorageSystem below, so caching and
		// resolver behaviour stay consistent.
		if (readCaching) {
			backingStore = new ReadCachingStorageSystem(storageSystem);
		}
		return new CommitResolvingStorageSystem(backingStore,
				storageLayer.getStorageSystemCacheProvider(projectId), new CommitResolver(),
				readCaching);
	}

	/**
	 * Opens a performance index for either the project or maintenance scheduler.
	 * <p>
	 * The performance index for the project is a {@link ProjectPerformanceIndex} and the performance
	 * index for the maintenance is a {@link GlobalPerformanceIndex}
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			StorageLayer storageLayer) throws StorageException {
		// The maintenance scheduler has no project storage, so it uses the global index instead.
		if (SchedulingConstants.isMaintenance(project)) {
			return (PerformanceIndexBase) storageLayer.openGlobalIndex(GlobalPerformanceIndex.class,
					null);
		}

		// Project performance index
		return storageLayer.openProjectStorageSystem(project).openProjectIndex(
				ProjectPerformanceIndex.class, null);
	}

	/**
	 * Opens a progress index for either the project or maintenance scheduler.
	 * <p>
	 * The progress index for the project is a {@link ProjectAnalysisProgressIndex} and the
	 * progress index for the maintenance is a {@link GlobalAnalysisProgressIndex}
	 */
	public static AnalysisProgressIndexBase openProgressIndex(String project,
			StorageLayer storageLayer) throws StorageException {
		if (SchedulingConstants.isMaintenance(project)) {
			return (AnalysisProgressIndexBase) storageLayer
					.openGlobalIndex(GlobalAnalysisProgressIndex.class, null);
		}

		// Project progress index
		return storageLayer.openProjectStorageSystem(project).openProjectIndex(
				ProjectAnalysisProgressIndex.class, null);
	}

	/**
	 * Opens a commit descriptor index for either the project or maintenance scheduler.
	 * <p>
	 * For a project, the {@link CommitDescriptorIndex} of the project storage is returned. For the
	 * maintenance, a dummy index backed by an in-memory store is returned.
	 */
	public static CommitDescriptorIndex openCommitDescriptorIndex(String project,
			StorageLayer storageLayer) throws StorageException {
		// A new InMemoryStore is created on every call. Nothing written through the returned index
		// is seen by later calls, and reads always start empty.
		if (SchedulingConstants.isMaintenance(project)) {
			// The maintenance has no commit descriptor index, so a dummy index is returned.
			return new CommitDescriptorIndex(new InMemoryStore());
		}

		// Project commit descriptor index
		return storageLayer.openProjectStorageSystem(project)
				.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Opens a branch analysis state index for either the project or maintenance scheduler.
	 * <p>
	 * For a project, the {@link BranchAnalysisStateIndex} of the project storage is returned. For
	 * the maintenance, a dummy index backed by an in-memory store is returned.
	 */
	public static BranchAnalysisStateIndex openBranchAnalysisStateIndex(String project,
			StorageLayer storageLayer) throws StorageException {
		// As above, every call returns a fresh, empty in-memory index, so state is never kept for
		// the maintenance.
		if (SchedulingConstants.isMaintenance(project)) {
			// The maintenance has no branch analysis state index, so a dummy index is returned.
			return new BranchAnalysisStateIndex(new InMemoryStore());
		}

		// Project branch analysis state index
		return storageLayer.openProjectStorageSystem(project)
				.openProjectIndex(BranchAnalysisStateIndex.class, null);
	}

	/** Prefixes each name in list with prefix. */
	public static List<String> prefixAll(Collection<String> keys, String prefix) {
		List<String> result = new ArrayList<>();
		// Order follows the collection's iteration order, and an empty collection gives an empty
		// list. Example: keys [a, b] with prefix "p/" give ["p/a", "p/b"].
		for (String key : keys) {
			result.add(prefix + key);
		}

		return result;
	}

	/**
	 * Creates a {@link HistoryAccessOption} for a {@link CommitDescriptor}. If the commit is a head
	 * commit, an option for reading the head of its branch is created, otherwise an option for
	 * reading the branch at the commit's timestamp.
	 */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// A head commit reads the current head of its branch, so its timestamp is ignored. Any
		// other commit reads the branch as of its timestamp.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Returns the index array itself if the index array is not empty or returns an array containing
	 * a new index, which was created by the index supplier.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IndexBase> T[] ensureNotEmpty(T[] indexArray,
			Supplier<T> indexSupplier) {
		// A non-empty array is returned as the same instance, not a copy, and the supplier is
		// never called.
		if (indexArray.length != 0) {
			return indexArray;
		}
		T newIndex = indexSupplier.get();

		// A generic array cannot be created directly, hence the reflective creation and unchecked
		// cast. The component type is the runtime class of the new index, so storing a different
		// subclass into this array later throws an ArrayStoreException.
		T[] array = (T[]) Array.newInstance(newIndex.getClass(), 1);
		array[0] = newIndex;
		return array;
	}

	/**
	 * Creates a {@link CommitResolvingStorageSystem} for a given {@link StorageLayer} and a
	 * project-id, using the given {@link CommitResolver}.
	 * <p>
	 * Optionally uses a read cache
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(StorageLayer storageLayer,
			String projectId, CommitResolver commitResolver, boolean readCaching)
			throws StorageException {

		// Errors while opening the raw storage system are thrown unwrapped. The try below only
		// covers creating the commit-resolving wrapper.
		IStorageSystem storageSystem = storageLayer.openRawProjectStorageSystem(projectId);
		IStorageSystem backingStore = storageSystem;
		if (readCaching) {
			backingStore = new ReadCachingStorageSystem(storageSystem);
		}
		try {
			return new CommitResolvingStorageSystem(backingStore,
					storageLayer.getStorageSystemCacheProvider(projectId), commitResolver,
					readCaching);
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectId
					+ "'. Probably, the name of the project was misspelled or the project "
					+ "does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + projectId + "'", e);
		}
	}

	/**
	 * Lists all commit trees from the indexes of the given project. The {@link PairList} contains
	 * the entries with the store name and the corresponding commit tree for each entry
	 */
	public static PairList<String, CommitTree> listCommitTrees(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		PairList<String, CommitTree> trees = new PairList<>();

		IndexSchema schema = projectStorageSystem.getSchema();
		// Entries are matched by exact class name, so indexes of subclasses of CommitTreeIndex are
		// not listed. Each match is opened under its own store name, so several commit tree stores
		// can be returned.
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			if (entry.getIndexClass().equals(CommitTreeIndex.class.getName())) {
				CommitTreeIndex commitTreeIndex = projectStorageSystem
						.openProjectIndex(CommitTreeIndex.class, storeName, null);
				trees.add(storeName, commitTreeIndex.loadTree());
			}
		}

		return trees;
	}
}
