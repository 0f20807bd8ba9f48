package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrator class, responsible for finding all necessary migration steps and
 * executing them.
 */
public class StorageMigrator {

	/** Dummy index required for schema aware storage system */
	@Index(name = "dummy")
	public static class DummyIndex extends IndexBase {
		/** Constructor */
		protected DummyIndex(IStore store) {
			super(store);
		}
	}

	/**
	 * The migrating store system for each version that is migrated. Used so
	 * that they can be finalized.
	 */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

	/**
	 * The source version (i.e. the version the resource folder was migrated
	 * from).
	 */
	private final EStorageSystemVersion sourceVersion;
	/** The storage creator for temporary stores used in the migration */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** The storage migration registry */
	private final StorageMigrationRegistry storageMigrationRegistry;

	/** Constructor. */
	public StorageMigrator(EStorageSystemVersion sourceVersion,
			IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry)
			throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);
		// A source equal to the current version is accepted and yields no migration steps, since
		// every loop starts after the source ordinal.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION
				.ordinal()) {
			throw new StorageException(
					"Can not migrate from a version that is newer than the current version!");
		}
		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/** Flushes batch migrations for storage systems that are still open */
	public void flushBatchMigrationsForOpenStorageSystems()
			throws StorageException {
		// Systems are added from the current version downward, so the reversed list batch-migrates
		// in ascending version order, oldest target first.
		List<MigratingStorageSystem> reverseCopy = CollectionUtils
				.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
		// The list is replaced so a later call does not batch-migrate the same systems again.
		migratingStorageSystems = new ArrayList<>();
	}

	/** Whether we should import that store */
	public boolean shouldImportStore(String storeName) {
		// Follows the store name through every version after the source. A store renamed at one
		// version and matched by a deletion pattern at a later one under its new name is not
		// imported.
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION
				.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion
					.values()[i];

			Map<String, String> storeRenames = storageMigrationRegistry
					.getStoreRenames(targetVersion);

			// Deletion patterns see the name as it is before this version's renames apply.
			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion)
					.matchesAny(storeName)) {
				return false;
			}
			if (storeRenames.containsKey(storeName)) {
				storeName = storeRenames.get(storeName);
			}

		}
		return true;
	}

	/** Decorates a given root storage system such that we can load old indices */
	public SchemaAwareMigratedStorageSystemProvider decorate(
			IStorageSystemProvider rootStorageSystem) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem);
	}

	/** Method for generalizing storage system creation, project and global */
	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
			Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory)
			throws StorageException {

		IStorageSystem currentStorageSystem = storageSystem;
		// The schema is read once from the undecorated system, and every migrating layer and the
		// final schema share it.
		IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem)
				.getSchema();
		SetMap<EStorageSystemVersion, String> neededInputStoresByVersion = new SetMap<>();
		// The first layer wraps the opened system for the current version, and each older target
		// version wraps the previous result. The outermost layer therefore belongs to the version
		// right after the source. With no versions to migrate, only schema awareness is added.
		for (int i = EStorageSystemVersion.CURRENT_VERSION
				.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion
					.values()[i];

			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory
					.apply(targetVersion);

			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(
					targetVersion, currentStorageSystem, schema,
					tempStoreCreator, storageMigrators,
					storageMigrationRegistry.getGeneralMigrator(
							targetVersion));

			// Records which extra stores this version's multi-store migrators read, so the
			// migrated schema can report entries for them.
			neededInputStoresByVersion.addAll(targetVersion, determineStoresNeededInSchema(storageMigrators));

			// Kept so flushBatchMigrationsForOpenStorageSystems can batch-migrate it later.
			migratingStorageSystems.add(migratingStorageSystem);
			currentStorageSystem = new RenamingAndRemovingStorageSystem(
					storageMigrationRegistry.getStoreRenames(targetVersion),
					storageMigrationRegistry
							.getStoreDeletionPatterns(targetVersion),
					migratingStorageSystem);
		}

		return new SchemaAwareStorageSystem(currentStorageSystem,
				new MigratedIndexSchema(schema, neededInputStoresByVersion));
	}

	/** Determine the stores that are needed for all the migrations */
	private static List<String> determineStoresNeededInSchema(
			Map<String, IStorageMigrator> storageMigrators) {
		List<String> neededStoreNames = new ArrayList<>();

		// Only multi-store migrators declare input stores; all others add nothing.
		for (IStorageMigrator migrator : storageMigrators.values())
			if (migrator instanceof IMultiStoreMigrator)
				neededStoreNames
						.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
		return neededStoreNames;
	}

	/**
	 * Migrated index schema. This schema adapts the old index schema to allow
	 * the reading of schema aware stores that weren't yet migrated.
	 */
	public class MigratedIndexSchema extends IndexSchema {

		/** SUID */
		private static final long serialVersionUID = 1L;

		/** underlying schema */
		private final IndexSchema underlyingIndexSchema;
		/** stores we need in the schema because they are needed for migration */
		private final SetMap<EStorageSystemVersion, String> neededInputStoresByVersion;

		/** Constructor */
		private MigratedIndexSchema(IndexSchema underlyingIndexSchema,
				SetMap<EStorageSystemVersion, String> neededInputStoresByVersion) {
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.neededInputStoresByVersion = neededInputStoresByVersion;
		}

		/** Get schema entry */
		@Override
		public SchemaEntry getEntry(String indexName) {
			// Follows the name through renames version by version, as shouldImportStore does. The
			// name gets no entry if a deletion pattern matches it or another store is renamed to
			// it at that version.
			for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION
					.ordinal(); i++) {
				EStorageSystemVersion targetVersion = EStorageSystemVersion
						.values()[i];
				Map<String, String> storeRenames = storageMigrationRegistry
						.getStoreRenames(targetVersion);
				if (storageMigrationRegistry
						.getStoreDeletionPatterns(targetVersion)
						.matchesAny(indexName)
						|| storeRenames.containsValue(indexName)) {
					return null;
				}
				if (storeRenames.containsKey(indexName)) {
					indexName = storeRenames.get(indexName);
				}

				// if an old needed index name exists return a dummy schema
				// entry, which will be renamed and read correctly in the
				// upgrade step.
				if (neededInputStoresByVersion.getCollectionOrEmpty(targetVersion).contains(indexName)) {
					return new SchemaEntry(DummyIndex.class);
				}
			}
			// The lookup uses the name after all renames, that is, the current-version name.
			return underlyingIndexSchema.getEntry(indexName);
		}

	}

	/** Schema aware migration storage system provider. */
	public class SchemaAwareMigratedStorageSystemProvider {
		/** root storage system provider */
		private final IStorageSystemProvider rootStorageSystemProvider;

		/** Constructor */
		public SchemaAwareMigratedStorageSystemProvider(
				IStorageSystemProvider rootStorageSystemProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
		}

		/** Open a schema aware, migration enabled global storage system */
		public SchemaAwareStorageSystem openGlobalStorageSystem()
				throws StorageException {
			// The global system is opened under a fixed name and migrated with global migrators;
			// project systems use the project id and project migrators.
			return decorate(
					rootStorageSystemProvider.openStorageSystem("__global__"),
					storageMigrationRegistry::getGlobalMigrators);
		}

		/** Open a schema aware, migration enabled project storage system */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId)
				throws StorageException {
			return decorate(
					rootStorageSystemProvider.openStorageSystem(projectId),
					storageMigrationRegistry::getProjectMigrators);
		}
	}

}
