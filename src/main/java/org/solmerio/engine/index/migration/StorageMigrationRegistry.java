package org.solmerio.engine.index.migration;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.pattern.PatternList;

/**
 * Registry of what changes between storage system versions: per version the migrators of global
 * and project stores, a migrator for all other stores, renamed stores and removed stores.
 */
public class StorageMigrationRegistry {

	/** Name of the global store of the permission index. */
	private static final String PERMISSIONS_STORE = "permissions";

	/** The migrators of global stores of this application, as pairs of store name and migrator class name. */
	private static final String[][] MELNEVO_GLOBAL_MIGRATORS = {
			{ PERMISSIONS_STORE, "com.melnevo.index.migration.permissions_v62.MigrateVersion62PermissionIndex" },
			{ PERMISSIONS_STORE, "com.melnevo.index.migration.permissions_v94.MigrateVersion94PermissionIndex" } };

	/** Name of the project store of the finding blacklist index. */
	private static final String FINDING_BLACKLIST_STORE = "finding-blacklist";

	/** Name of the project store of the external analysis result index. */
	private static final String EXTERNAL_ANALYSIS_RESULTS_STORE = "external-analysis-results";

	/** The migrators of project stores of this application, as pairs of store name and migrator class name. */
	private static final String[][] MELNEVO_PROJECT_MIGRATORS = {
			{ EXTERNAL_ANALYSIS_RESULTS_STORE,
					"com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult" },
			{ FINDING_BLACKLIST_STORE, "com.melnevo.index.migration.blacklisttype.MigrateVersion51BlacklistInfos" },
			{ EXTERNAL_ANALYSIS_RESULTS_STORE,
					"com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths" } };

	/** The registry of this application (created after the constants that it reads). */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = createMelnevoInstance();

	/**
	 * Creates the registry of this application with its known migrators. Migrators whose class is
	 * not available are left out (and logged).
	 */
	private static StorageMigrationRegistry createMelnevoInstance() {
		StorageMigrationRegistry registry = new StorageMigrationRegistry();
		registerMigrators(MELNEVO_GLOBAL_MIGRATORS, registry::registerGlobalMigrator);
		registerMigrators(MELNEVO_PROJECT_MIGRATORS, registry::registerProjectMigrator);
		return registry;
	}

	/** Registers the migrators given as pairs of store name and migrator class name with the registration. */
	private static void registerMigrators(String[][] storesAndClasses,
			BiConsumer<String, IStorageMigrator> registration) {
		for (String[] storeAndClass : storesAndClasses) {
			try {
				IStorageMigrator migrator = Class.forName(storeAndClass[1]).asSubclass(IStorageMigrator.class)
						.getConstructor().newInstance();
				registration.accept(storeAndClass[0], migrator);
			} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
				LogManager.getLogger().warn("Storage migrator " + storeAndClass[1] + " not available: " + e);
			}
		}
	}

	/** The migrators of global stores by version and store name. */
	private final Map<EStorageSystemVersion, Map<String, IStorageMigrator>> globalMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The migrators of project stores by version and store name. */
	private final Map<EStorageSystemVersion, Map<String, IStorageMigrator>> projectMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The migrators of all other stores by version. */
	private final Map<EStorageSystemVersion, IStorageMigrator> generalMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The new store names by version and old name. */
	private final Map<EStorageSystemVersion, Map<String, String>> storeRenames = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The patterns of removed stores by version. */
	private final Map<EStorageSystemVersion, PatternList> storeDeletionPatterns = new EnumMap<>(
			EStorageSystemVersion.class);

	/** Registers the migrator of the global store with the given name (for the migrator's version). */
	public synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		globalMigrators.computeIfAbsent(migrator.getVersion(), version -> new LinkedHashMap<>()).put(storeName,
				migrator);
	}

	/** Registers the migrator of the project store with the given name (for the migrator's version). */
	public synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		projectMigrators.computeIfAbsent(migrator.getVersion(), version -> new LinkedHashMap<>()).put(storeName,
				migrator);
	}

	/** Registers the migrator of all stores without own migrator (for the migrator's version). */
	public synchronized void registerGeneralMigrator(IStorageMigrator migrator) {
		generalMigrators.put(migrator.getVersion(), migrator);
	}

	/** Registers that the store was renamed in the given version. */
	public synchronized void registerStoreRename(EStorageSystemVersion version, String oldName, String newName) {
		storeRenames.computeIfAbsent(version, key -> new LinkedHashMap<>()).put(oldName, newName);
	}

	/** Registers that the stores matching the pattern were removed in the given version. */
	public synchronized void registerStoreDeletion(EStorageSystemVersion version, Pattern storeNamePattern) {
		storeDeletionPatterns.computeIfAbsent(version, key -> new PatternList()).add(storeNamePattern);
	}

	/** Returns the migrators of global stores for the version, by store name. */
	public synchronized Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion version) {
		return Collections.unmodifiableMap(globalMigrators.getOrDefault(version, Collections.emptyMap()));
	}

	/** Returns the migrators of project stores for the version, by store name. */
	public synchronized Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion version) {
		return Collections.unmodifiableMap(projectMigrators.getOrDefault(version, Collections.emptyMap()));
	}

	/** Returns the migrator for all other stores of the version, or null. */
	public synchronized IStorageMigrator getGeneralMigrator(EStorageSystemVersion version) {
		return generalMigrators.get(version);
	}

	/** Returns the new store names of the version, by old name. */
	public synchronized Map<String, String> getStoreRenames(EStorageSystemVersion version) {
		return Collections.unmodifiableMap(storeRenames.getOrDefault(version, Collections.emptyMap()));
	}

	/** Returns the patterns of the stores removed in the version. */
	public synchronized PatternList getStoreDeletionPatterns(EStorageSystemVersion version) {
		PatternList result = new PatternList();
		result.addAll(storeDeletionPatterns.getOrDefault(version, new PatternList()));
		return result;
	}
}
