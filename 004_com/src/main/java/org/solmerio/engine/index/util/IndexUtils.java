package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;

/**
 * Utility methods for index bean operations. You should not need to use methods outside of this class in your code. If
 * you have the feeling that you need in "util-es", reconsider.
 */
public class IndexUtils {

	/**
	 * SolmeRio name for global partition. see {@link IIndexPartition}.
	 */
	public static final String GLOBAL_PARTITION = "__global__";

	/**
	 * Returns global partition in the server. Use for getting the global indexes.
	 */
	public static SchemaAwareStorageSystem getGlobalPartition(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// Unlike getGlobalStorageSystemFromProvider, this does not save the global schema before
		// wrapping.
		return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(GLOBAL_PARTITION));
	}

	/**
	 * Returns the server option index
	 */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem storageSystem) throws StorageException {
		return storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/**
	 * Returns the external credentials index
	 */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/**
	 * Returns the file content token element index.
	 */
	public static TokenElementIndex openTokenElementIndex(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/**
	 * Returns the repository log file index.
	 */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/**
	 * Returns a global index by its class.
	 */
	public static <T extends IGlobalIndex> T openGlobalIndex(IStorageSystemProvider storageSystemProvider,
			Class<T> indexClass) throws StorageException {
		// Each call opens the global partition storage system anew.
		return getGlobalPartition(storageSystemProvider).openGlobalIndex(indexClass, null);
	}

	/**
	 * Returns the project index.
	 */
	public static ProjectIndex openProjectIndex(IStorageSystemProvider storageSystemProvider) throws StorageException {
		return openGlobalIndex(storageSystemProvider, ProjectIndex.class);
	}

	/**
	 * Returns the analysis profile index.
	 */
	public static AnalysisProfileIndex openAnalysisProfileIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return openGlobalIndex(storageSystemProvider, AnalysisProfileIndex.class);
	}

	/**
	 * Returns the storage system for the given project.
	 */
	public static SchemaAwareStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName) throws StorageException {
		try {
			return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(projectName));
		} catch (SchemaNotFoundException e) {
			// Rethrows with the project name while keeping the exception type. This handler sits
			// before the StorageException handler so the schema case is not wrapped as a generic
			// storage error.
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + projectName
							+ "'." + "Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectName + "'", e);
		}
	}

	/**
	 * Returns the storage system for the given project.
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName, CommitResolver commitResolver, boolean readCaching) throws StorageException {
		// Opened outside the try block, so failures while opening propagate without the
		// project-specific message, unlike the other overload.
		IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(projectName);
		if (readCaching) {
			// The cache wraps the raw storage system before commit resolution is layered on top.
			// The same flag is also passed to the resolving system.
			storageSystem = new ReadCachingStorageSystem(storageSystem);
		}
		try {
			return new CommitResolvingStorageSystem(storageSystem, commitResolver, readCaching);
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + projectName
							+ "'." + "Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectName + "'", e);
		}
	}

	/**
	 * Returns a performance index. If "##maintenance##" is passed as project, the global performance index is
	 * returned that holds the global data. Otherwise, the project index is returned.
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// Comparing from the literal means a null project does not throw here; it goes on to the
		// project branch instead.
		if ("##maintenance##"
				.equals(project)) {
			return openGlobalIndex(storageSystemProvider, GlobalPerformanceIndex.class);
		}
		// Any name other than the maintenance marker is treated as a project, so a wrong name
		// surfaces as SchemaNotFoundException.
		return openProjectStorageSystem(storageSystemProvider, project).openProjectIndex(
				ProjectPerformanceIndex.class,
				null);
	}

	/** Returns all keys with given prefix */
	public static List<String> prefixAll(Collection<String> keys, String prefix) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			// Keeps the iteration order of the input. An empty collection gives an empty list.
			result.add(prefix + key);
		}
		return result;
	}

	/**
	 * Returns the global storage system for a provider. Will both open the storage system and ensure that the global
	 * schema is present.
	 */
	public static SchemaAwareStorageSystem getGlobalStorageSystemFromProvider(IStorageSystemProvider provider)
			throws StorageException {
		// Unlike getGlobalPartition, this saves the schema before wrapping, so the schema-aware
		// system can rely on it being present.
		IndexSchema schema = GlobalSchemaRegistry.getInstance().getSchema();
		IStorageSystem storageSystem = provider.openStorageSystem(GLOBAL_PARTITION);
		// Runs on every call, not only when the schema is missing.
		schema.save(storageSystem);
		return new SchemaAwareStorageSystem(storageSystem);
	}

	/**
	 * Creates a {@link HistoryAccessOption} for the given commit descriptor. for both head commits and specific
	 * timestamps.
	 */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// For head commits the timestamp is not used; the branch head is read.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		} else {
			return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		}
	}
}
