/*
 * Checks the version 94 permission migration: one project role and one global role are written
 * with the unmigrated classes next to a role assignment, and after migration they are read back
 * with the migrated classes. Two ClassNameMigrator instances share the same stored class names:
 * the writer maps them to the unmigrated classes and the reader to the migrated ones. The output
 * store is then checked for the renamed permission, the copied assignment and the exact key list.
 */
package com.melnevo.index.migration.permissions_v94;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.migration.ClassNameMigrator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/** Tests the version 94 migration of the permission index. */
class MigrateVersion94PermissionIndexTest {

	/** The package of the stored role and permission classes. */
	private static final String ROLES = "org.solmerio.engine.service.permissions.roles.";

	/** The stored names of the role classes that the test writes and reads. */
	private static final List<String> STORED_NAMES = List.of(ROLES + "EGlobalPermission", ROLES + "EProjectPermission",
			ROLES + "GlobalRole", ROLES + "IRole", ROLES + "ProjectRole", ROLES + "RoleBase");

	/**
	 * Stored roles are rewritten with the new classes (the requirement metrics permission becoming the spec item one),
	 * default roles are not persisted, and role assignments are copied unchanged.
	 */
	@Test
	void migratesRolesAndKeepsAssignments() throws StorageException {
		List<Class<?>> unmigrated = List.of(UnmigratedV94EGlobalPermission.class, UnmigratedV94EProjectPermission.class,
				UnmigratedV94GlobalRole.class, UnmigratedV94IRole.class, UnmigratedV94ProjectRole.class,
				UnmigratedV94RoleBase.class);
		List<Class<?>> migrated = List.of(MigratedV94EGlobalPermission.class, MigratedV94EProjectPermission.class,
				MigratedV94GlobalRole.class, MigratedV94IRole.class, MigratedV94ProjectRole.class,
				MigratedV94RoleBase.class);
		ClassNameMigrator writer = new ClassNameMigrator();
		ClassNameMigrator reader = new ClassNameMigrator();
		// The stored name at index i maps to the class at index i in each list; reordering only
		// one list would make a stored name resolve to the wrong class.
		for (int i = 0; i < STORED_NAMES.size(); i++) {
			writer.registerMigratedClass(STORED_NAMES.get(i), unmigrated.get(i));
			reader.registerUnmigratedClass(STORED_NAMES.get(i), migrated.get(i));
		}
		InMemoryStore input = new InMemoryStore();
		ConvenientStore oldStore = new ConvenientStore(new CompressingStore(input));
		// EDIT_REQUIREMENT_METRICS is the permission that the migration is expected to replace.
		oldStore.putWithString("PROJECT_ROLE#Reviewer", writer.serialize(new UnmigratedV94ProjectRole("Reviewer", "r",
				true, Set.of(UnmigratedV94EProjectPermission.VIEW, UnmigratedV94EProjectPermission.EDIT_REQUIREMENT_METRICS))));
		oldStore.putWithString("GLOBAL_ROLE#Auditor", writer.serialize(new UnmigratedV94GlobalRole("Auditor", "a", true,
				Set.of(UnmigratedV94EGlobalPermission.BACKUP))));
		byte[] assignment = "assigned".getBytes(StandardCharsets.UTF_8);
		oldStore.putWithString("ROLE_ASSIGNMENTS#USER#bob", assignment);
		InMemoryStore output = new InMemoryStore();

		new MigrateVersion94PermissionIndex().migrate(input, output, null);

		ConvenientStore newStore = new ConvenientStore(new CompressingStore(output));
		MigratedV94ProjectRole reviewer = (MigratedV94ProjectRole) reader
				.deserialize(newStore.getWithString("PROJECT_ROLE#Reviewer"));
		// EDIT_REQUIREMENT_METRICS comes back as EDIT_SPEC_ITEM_METRICS, while VIEW stays as it
		// was.
		assertEquals(Set.of(MigratedV94EProjectPermission.VIEW, MigratedV94EProjectPermission.EDIT_SPEC_ITEM_METRICS),
				reviewer.getPermissions());
		MigratedV94GlobalRole auditor = (MigratedV94GlobalRole) reader
				.deserialize(newStore.getWithString("GLOBAL_ROLE#Auditor"));
		assertEquals(Set.of(MigratedV94EGlobalPermission.BACKUP), auditor.getPermissions());
		assertArrayEquals(assignment, newStore.getWithString("ROLE_ASSIGNMENTS#USER#bob"));
		// The empty prefix lists every key. Exactly the two custom roles and the assignment
		// remain, so no default role is written.
		assertEquals(List.of("GLOBAL_ROLE#Auditor", "PROJECT_ROLE#Reviewer", "ROLE_ASSIGNMENTS#USER#bob"),
				newStore.getEntriesStartingWith("").extractFirstList().stream()
						.map(key -> new String(key, StandardCharsets.UTF_8)).sorted().toList());
	}
}
