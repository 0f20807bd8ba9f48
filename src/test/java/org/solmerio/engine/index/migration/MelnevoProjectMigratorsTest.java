/*
 * Checks that the registry maps the external analysis results store to its migrators for versions
 * 48 and 54. It then runs a round trip for the finding blacklist store: a commit built from the
 * migration copies of the blacklist classes is serialized under the class names of older storage
 * and written through a migrator set to version 50. After a flush, the stored bytes are read from
 * the provider, past the migrator, and mapped back to the migration classes to check the migrated
 * blacklist type.
 */
package org.solmerio.engine.index.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.migration.blacklisttype.MigrateEFindingBlacklistType;
import com.melnevo.index.migration.blacklisttype.MigrateEFindingBlacklistUpdateType;
import com.melnevo.index.migration.blacklisttype.MigrateFindingBlacklistCommit;
import com.melnevo.index.migration.blacklisttype.MigrateFindingBlacklistEvent;
import com.melnevo.index.migration.blacklisttype.MigrateFindingBlacklistInfo;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
import com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/** Tests the application's migrators of project stores as the storage migrator of a backup import applies them. */
class MelnevoProjectMigratorsTest {

	/**
	 * The external analysis results are migrated in versions 48 and 54; a finding blacklist of a version 50 storage
	 * gets the types of its blacklist infos when imported.
	 */
	@Test
	void migratesProjectStoresOfOlderStorage() throws Exception {
		StorageMigrationRegistry registry = StorageMigrationRegistry.MELNEVO_INSTANCE;
		assertInstanceOf(MigrateV48ExternalAnalysisResult.class, registry
				.getProjectMigrators(EStorageSystemVersion.STORAGE_SYSTEM_V48).get("external-analysis-results"));
		assertInstanceOf(MigrateVersion54ExternalAnalysisTestUniformPaths.class, registry
				.getProjectMigrators(EStorageSystemVersion.STORAGE_SYSTEM_V54).get("external-analysis-results"));

		// The two name arrays pair up by index; they are passed in one order when writing and in
		// the reverse order when reading, so both conversions use the same mapping.
		String[] migrationNames = { MigrateEFindingBlacklistType.class.getName(),
				MigrateEFindingBlacklistUpdateType.class.getName(), MigrateFindingBlacklistCommit.class.getName(),
				MigrateFindingBlacklistEvent.class.getName(), MigrateFindingBlacklistInfo.class.getName() };
		String[] originalNames = { "org.solmerio.engine.service.shared.data.EFindingBlacklistType",
				"com.melnevo.index.blacklisting.EFindingBlacklistUpdateType",
				"com.melnevo.index.blacklisting.FindingBlacklistCommit",
				"com.melnevo.index.blacklisting.FindingBlacklistEvent",
				"org.solmerio.engine.service.shared.data.FindingBlacklistInfo" };
		// A single added event for finding f1 on main at timestamp 5; its blacklist info is built
		// with a null final argument.
		MigrateFindingBlacklistCommit commit = new MigrateFindingBlacklistCommit(new CommitDescriptor("main", 5),
				List.of(MigrateFindingBlacklistEvent.createAddedEvent("f1",
						new MigrateFindingBlacklistInfo("f1", 5, "bob", "false positive", null), "bob", "src/A.java")));
		byte[] key = "commit".getBytes(StandardCharsets.UTF_8);
		// The commit name uses the same branch and timestamp as the descriptor and serves both the
		// inserting and the reading store.
		byte[] commitName = BranchedStoreUtils.createCommitName("main", 5);
		InMemoryStorageSystemProvider provider = new InMemoryStorageSystemProvider();
		new IndexSchema().save(provider.openStorageSystem("p"));
		// The migrator treats the storage as version 50 and takes its migrators from the registry
		// checked above.
		StorageMigrator migrator = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V50, InMemoryStore::new,
				registry);

		// Writes go through the migrator's decorated store, wrapped in the same compression and
		// branch commit layers that are used for reading below.
		IStore decorated = migrator.decorate(provider).openProjectStorageSystem("p").openStore("finding-blacklist");
		new BranchCommitInsertingStore(new CompressingStore(decorated), commitName, null).put(key,
				MigrationUtils.renameClasses(SerializationUtils.serialize(commit), migrationNames, originalNames));
		// Applies the batched migrations before the read, which goes to the provider directly
		// rather than through the migrator.
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore migratedStore = provider.openStorageSystem("p").openStore("finding-blacklist");
		byte[] migrated = new BranchCommitReadingStore(new CompressingStore(migratedStore), commitName).get(key);
		MigrateFindingBlacklistCommit read = SerializationUtils
				.deserialize(MigrationUtils.renameClasses(migrated, originalNames, migrationNames));
		// The info had no type when written; reading FALSE_POSITIVE shows that the migration
		// filled it in.
		assertEquals(MigrateEFindingBlacklistType.FALSE_POSITIVE,
				read.getBlacklistEvents().iterator().next().getBlacklistInfo().get().getType());
	}
}
