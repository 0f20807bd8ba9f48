package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** Tests the global index of roles and role assignments. */
class PermissionIndexTest {

	/** Registers the permission cache that the index needs. */
	@BeforeAll
	static void registerCaches() {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
	}

	/** Creates a change that adds the role to the user. */
	private static RoleChange add(String user, String role) {
		return new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, user, role)), Set.of());
	}

	/** Returns the assignment of the role to the user, global or for a single project or object. */
	private static RoleAssignmentWithGlobalInfo assigned(String user, String role, boolean global) {
		return new RoleAssignmentWithGlobalInfo(ESubjectType.USER, user, role, global);
	}

	/**
	 * Roles are assigned per project, globally and per object; unknown roles are refused without any change; renaming
	 * a role renames its assignments, and a change removes and adds roles of one subject together.
	 */
	@Test
	void assignsRenamesAndRemovesRoles() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		PermissionIndex index = storageLayer.openGlobalIndex(PermissionIndex.class);
		index.setProjectRole(new ProjectRole("Tester", "May view", EProjectPermission.VIEW));
		index.changeProjectRoleAssignments("p1", add("bob", "Tester"));
		index.changeGlobalProjectRoleAssignments(add("alice", "Project Administrator"));
		index.changeBasicRoleAssignments(EBasicPermissionScope.DASHBOARDS, "d1", add("bob", "Owner"));

		assertEquals(Set.of(assigned("bob", "Tester", false), assigned("alice", "Project Administrator", true)),
				index.getProjectRoles("p1"));
		assertEquals(Set.of(assigned("alice", "Project Administrator", true)), index.getProjectRoles("p2"));
		assertEquals(Set.of(assigned("bob", "Owner", false)), index.getBasicRoles(EBasicPermissionScope.DASHBOARDS, "d1"));

		RoleChange unknown = new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "carol", "Tester"),
				new RoleAssignment(ESubjectType.USER, "carol", "Unknown")), Set.of());
		assertThrows(StorageException.class, () -> index.changeProjectRoleAssignments("p2", unknown));
		assertEquals(Set.of(assigned("alice", "Project Administrator", true)), index.getProjectRoles("p2"));

		index.setProjectRole("Tester", new ProjectRole("QA", "May view", EProjectPermission.VIEW));
		assertEquals(Set.of(assigned("bob", "QA", false), assigned("alice", "Project Administrator", true)),
				index.getProjectRoles("p1"));
		index.changeProjectRoleAssignments("p1", new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "bob",
				"Project Administrator")), Set.of(new RoleAssignment(ESubjectType.USER, "bob", "QA"))));
		assertEquals(Set.of(assigned("bob", "Project Administrator", false),
				assigned("alice", "Project Administrator", true)), index.getProjectRoles("p1"));
	}
}
