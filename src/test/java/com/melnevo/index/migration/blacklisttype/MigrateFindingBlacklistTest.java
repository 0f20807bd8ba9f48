/*
 * Checks the blacklist migration types in two steps: first the static helper that fills in a
 * missing blacklist type from the rationale, then the version 51 migration end to end. In the
 * second step a commit with an added and a removed event is serialized with the migration classes,
 * its class names are rewritten to the stored names, it is migrated, and the names are rewritten
 * back so the result can be read with the migration classes again.
 */
package com.melnevo.index.migration.blacklisttype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melnevo.core.migration.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Tests the blacklist classes that the migration of blacklist types reads and writes. */
class MigrateFindingBlacklistTest {

	/** Creates an info for finding "f1" with the given rationale and type. */
	private static MigrateFindingBlacklistInfo info(String rationale, MigrateEFindingBlacklistType type) {
		// Only rationale and type vary; the finding id, the 10 and the user stay fixed across all
		// calls.
		return new MigrateFindingBlacklistInfo("f1", 10, "bob", rationale, type);
	}

	/** A missing type is derived from the rationale; a set type stays. */
	@Test
	void derivesMissingTypeFromRationale() {
		// The mixed-case "Positive, but FALSE" maps to FALSE_POSITIVE, while "false alarm" and a
		// null rationale both map to TOLERATION.
		assertEquals(MigrateEFindingBlacklistType.FALSE_POSITIVE,
				MigrateFindingBlacklistInfo.ensureBlacklistTypeSet(info("Positive, but FALSE", null)).getType());
		assertEquals(MigrateEFindingBlacklistType.TOLERATION,
				MigrateFindingBlacklistInfo.ensureBlacklistTypeSet(info("false alarm", null)).getType());
		assertEquals(MigrateEFindingBlacklistType.TOLERATION,
				MigrateFindingBlacklistInfo.ensureBlacklistTypeSet(info(null, null)).getType());
		MigrateFindingBlacklistInfo typed = info("false positive", MigrateEFindingBlacklistType.TOLERATION);
		// A type that is already set is kept, and the very same instance comes back rather than a
		// new one, even though this rationale would derive another type.
		assertSame(typed, MigrateFindingBlacklistInfo.ensureBlacklistTypeSet(typed));
	}

	/**
	 * The version 51 migration reads a stored blacklist commit under its original class names, sets the missing types
	 * and stores it under the original names again.
	 */
	@Test
	void migrationSetsTypesOfStoredCommit() throws Exception {
		MigrateFindingBlacklistEvent added = MigrateFindingBlacklistEvent.createAddedEvent("f1",
				info("false positive", null), "bob", "src/A.java");
		MigrateFindingBlacklistEvent removed = MigrateFindingBlacklistEvent.createRemovedEvent("f2", "bob", "src/B.java");
		MigrateFindingBlacklistCommit commit = new MigrateFindingBlacklistCommit(new CommitDescriptor("main", 5),
				List.of(added, removed));
		// Paired by index with originalNames: renameClasses swaps the name at each position for
		// the one at the same position, so both arrays must stay in the same order.
		String[] migrationNames = { MigrateEFindingBlacklistType.class.getName(),
				MigrateEFindingBlacklistUpdateType.class.getName(), MigrateFindingBlacklistCommit.class.getName(),
				MigrateFindingBlacklistEvent.class.getName(), MigrateFindingBlacklistInfo.class.getName() };
		String[] originalNames = { "org.solmerio.engine.service.shared.data.EFindingBlacklistType",
				"com.melnevo.index.blacklisting.EFindingBlacklistUpdateType",
				"com.melnevo.index.blacklisting.FindingBlacklistCommit",
				"com.melnevo.index.blacklisting.FindingBlacklistEvent",
				"org.solmerio.engine.service.shared.data.FindingBlacklistInfo" };
		// Makes the serialized commit look as if it had been written with the original classes.
		byte[] stored = MigrationUtils.renameClasses(SerializationUtils.serialize(commit), migrationNames, originalNames);

		// The key is an empty array; only the value matters to this migration call here.
		byte[] migrated = new MigrateVersion51BlacklistInfos().migrateValue(new byte[0], stored);

		// ISO-8859-1 maps each byte to exactly one char, so the search finds the migration class
		// name if its bytes appear anywhere; the migrated value must name only the original
		// classes.
		assertFalse(new String(migrated, StandardCharsets.ISO_8859_1).contains(MigrateFindingBlacklistInfo.class.getName()));
		MigrateFindingBlacklistCommit read = (MigrateFindingBlacklistCommit) SerializationUtils
				.deserialize(MigrationUtils.renameClasses(migrated, originalNames, migrationNames));
		assertEquals(new CommitDescriptor("main", 5), read.getCommit());
		List<MigrateEFindingBlacklistType> types = read.getBlacklistEvents().stream()
				.flatMap(event -> event.getBlacklistInfo().stream()).map(MigrateFindingBlacklistInfo::getType).toList();
		// Only the added event contributes an info, and its missing type was derived from "false
		// positive".
		assertEquals(List.of(MigrateEFindingBlacklistType.FALSE_POSITIVE), types);
		// The removed event survives the migration as well.
		assertEquals(2, read.getBlacklistEvents().size());
	}
}
