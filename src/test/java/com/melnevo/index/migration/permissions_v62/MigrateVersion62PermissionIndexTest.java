/*
 * Checks the version 62 permission migration on in-memory stores. A role schema with one custom
 * project role and one custom global role is serialized with the unmigrated classes, renamed to
 * the original class names and stored compressed under "ROLE_SCHEMA", next to one role assignment.
 * After migrate runs, the output is read through the same compressing and convenient wrappers.
 * Each role is read back by renaming the original names to the migrated classes, and the full list
 * of output keys is checked.
 */
package com.melnevo.index.migration.permissions_v62;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.core.migration.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests the version 62 migration of the permission index from one stored role schema to one entry per role. */
class MigrateVersion62PermissionIndexTest {

	/** The migrated classes, in the order of {@link MigrateVersion62PermissionIndex#ORIGINAL_CLASS_NAMES}. */
	private static final String[] MIGRATED_CLASS_NAMES = List.of(MigratedV62DefaultGlobalRoles.class,
			MigratedV62DefaultProjectRoles.class, MigratedV62EBasicRole.class, MigratedV62EGlobalPermission.class,
			MigratedV62EProjectPermission.class, MigratedV62GlobalRole.class, MigratedV62IRole.class,
			MigratedV62ProjectRole.class, MigratedV62RoleBase.class, MigratedV62RoleSchema.class).stream()
			.map(Class::getName).toArray(String[]::new);

	/** Reads the stored value of the given key as the migrated classes. */
	private static Object readMigrated(ConvenientStore store, String key) throws StorageException {
		// Renames original names to migrated ones before deserializing, since the migration writes
		// its values under the original class names.
		return StorageUtils.deserialize(MigrationUtils.renameClasses(store.getWithString(key),
				MigrateVersion62PermissionIndex.ORIGINAL_CLASS_NAMES, MIGRATED_CLASS_NAMES));
	}

	/**
	 * Each custom role of the stored schema gets its own entry (the blacklist permission becoming both exclusion
	 * permissions), the admin roles get none, and role assignments are copied unchanged.
	 */
	@Test
	void splitsSchemaIntoRoles() throws StorageException {
		UnmigratedV62RoleSchema schema = new UnmigratedV62RoleSchema();
		schema.setProjectRole(null, new UnmigratedV62ProjectRole("Reviewer", "r", UnmigratedV62EProjectPermission.VIEW,
				UnmigratedV62EProjectPermission.EDIT_BLACKLIST));
		schema.setGlobalRole(null, new UnmigratedV62GlobalRole("Auditor", "a", UnmigratedV62EGlobalPermission.BACKUP));
		InMemoryStore input = new InMemoryStore();
		ConvenientStore oldStore = new ConvenientStore(new CompressingStore(input));
		// Written as an older index would hold it: unmigrated classes stored under the original
		// names.
		oldStore.putWithString("ROLE_SCHEMA", MigrationUtils.renameClasses(StorageUtils.serialize(schema),
				MigrateVersion62PermissionIndex.UNMIGRATED_CLASS_NAMES, MigrateVersion62PermissionIndex.ORIGINAL_CLASS_NAMES));
		byte[] assignment = "assigned".getBytes(StandardCharsets.UTF_8);
		// A role assignment whose value is expected back byte for byte.
		oldStore.putWithString("ROLE_ASSIGNMENTS#USER#bob", assignment);
		InMemoryStore output = new InMemoryStore();

		new MigrateVersion62PermissionIndex().migrate(input, output, null);

		ConvenientStore newStore = new ConvenientStore(new CompressingStore(output));
		// The single EDIT_BLACKLIST permission turns into both exclusion permissions, while VIEW
		// is kept.
		assertEquals(Set.of(MigratedV62EProjectPermission.VIEW, MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS,
				MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS),
				((MigratedV62ProjectRole) readMigrated(newStore, "PROJECT_ROLE#Reviewer")).getPermissions());
		assertEquals(Set.of(MigratedV62EGlobalPermission.BACKUP),
				((MigratedV62GlobalRole) readMigrated(newStore, "GLOBAL_ROLE#Auditor")).getPermissions());
		assertArrayEquals(assignment, newStore.getWithString("ROLE_ASSIGNMENTS#USER#bob"));
		// The empty prefix lists every key. Exactly three remain: "ROLE_SCHEMA" is gone and no
		// entry is written for an admin role.
		assertEquals(List.of("GLOBAL_ROLE#Auditor", "PROJECT_ROLE#Reviewer", "ROLE_ASSIGNMENTS#USER#bob"),
				newStore.getEntriesStartingWith("").extractFirstList().stream()
						.map(key -> new String(key, StandardCharsets.UTF_8)).sorted().toList());
	}
}
