/*
 * Checks the role schema written by the version 62 migration. Project roles are added with a null
 * old name, renamed by passing the old name, and deleted, while the fixed admin and basic roles
 * stay available. The StorageException cases covered are a missing role to replace, the fixed role
 * name, an empty permission set, a null description and a repeated delete.
 */
package com.melnevo.index.migration.permissions_v62;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;

/** Tests the role schema that the version 62 permission migration writes. */
class MigratedV62RoleSchemaTest {

	/** Creates a project role with the given name that may view. */
	private static MigratedV62ProjectRole role(String name) {
		return new MigratedV62ProjectRole(name, "description", MigratedV62EProjectPermission.VIEW);
	}

	/** Roles are added, renamed and deleted; the fixed admin roles stay and can't be taken over or deleted. */
	@Test
	void keepsDynamicAndFixedRoles() throws StorageException {
		MigratedV62RoleSchema schema = new MigratedV62RoleSchema();
		schema.setProjectRole(null, role("Tester"));
		// Passing "Tester" as the old name replaces that role with "QA", so the old name no longer
		// resolves.
		schema.setProjectRole("Tester", role("QA"));
		assertNull(schema.getProjectRole("Tester"));
		// The set holds the renamed role plus the fixed PROJECT_ADMIN, which the schema keeps
		// without it ever being added.
		assertEquals(Set.of(schema.getProjectRole("QA"), MigratedV62DefaultProjectRoles.PROJECT_ADMIN),
				schema.getProjectRoles());
		assertSame(MigratedV62DefaultGlobalRoles.INSTANCE_ADMIN, schema.getGlobalRole("Instance Admin"));
		assertEquals(MigratedV62EBasicRole.EDITOR, schema.getBasicRole("Editor"));

		assertThrows(StorageException.class, () -> schema.setProjectRole("Missing", role("Other")));
		// The name "Project Administrator" can neither be given to a new role nor deleted.
		assertThrows(StorageException.class, () -> schema.setProjectRole(null, role("Project Administrator")));
		assertThrows(StorageException.class, () -> schema.deleteProjectRole("Project Administrator"));
		assertThrows(StorageException.class, () -> schema.deleteGlobalRole("Instance Admin"));
		assertThrows(StorageException.class, () -> schema.setProjectRole(null,
				new MigratedV62ProjectRole("Empty", "description", Set.of())));
		assertThrows(StorageException.class, () -> schema.setProjectRole(null,
				new MigratedV62ProjectRole("NoText", null, MigratedV62EProjectPermission.VIEW)));

		schema.deleteProjectRole("QA");
		assertNull(schema.getProjectRole("QA"));
		// A second delete of the same name fails because the role is already gone.
		assertThrows(StorageException.class, () -> schema.deleteProjectRole("QA"));
	}
}
