/*
 * Rewrites the permission index from the V94 layout into a new one. Role assignment entries are
 * copied byte for byte. Global and project roles are deserialized as local unmigrated types,
 * checked through a role schema, converted to migrated role types and serialized again into the
 * output. The class name migrator set up in the constructor is used by every deserialize and
 * serialize call, so its registrations must be complete before migrate runs.
 */
package com.melnevo.index.migration.permissions_v94;

import com.melnevo.index.migration.ClassNameMigrator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates the permission index by mapping the stored role and permission classes to their new versions.
 */
public class MigrateVersion94PermissionIndex implements IBatchStorageMigrator {

	/**
	 * Filled once in the constructor and then used by migrateRoles to read old roles and by the
	 * two role-writing methods to encode new ones.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	public MigrateVersion94PermissionIndex() {
		// The casts in migrateRoles expect deserialize to yield these unmigrated types for the
		// stored class names registered here.
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				UnmigratedV94DefaultGlobalRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				UnmigratedV94DefaultProjectRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV94EGlobalPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				UnmigratedV94EProjectPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV94GlobalRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV94IRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				UnmigratedV94ProjectRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV94RoleBase.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				UnmigratedV94RoleSchema.class);
		
		// Only six of the nine names get a migrated class; the default-role holders and the role
		// schema have none, and every role written later is built from these six types.
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV94EGlobalPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				MigratedV94EProjectPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigratedV94GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV94IRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				MigratedV94ProjectRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV94RoleBase.class);
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {

		// Input and output are wrapped the same way, so the raw values copied in
		// transferRoleAssignments are read and written through the same layering.
		ConvenientStore unmigratedPermissionsStore = new ConvenientStore(new CompressingStore(input));
		ConvenientStore migratedPermissionsStore = new ConvenientStore(new CompressingStore(output));
		// Assignments go first; they live under the ROLE_ASSIGNMENTS prefix, while roles are
		// written under GLOBAL_ROLE# and PROJECT_ROLE# keys, so neither step overwrites the
		// other's entries.
		transferRoleAssignments(unmigratedPermissionsStore, migratedPermissionsStore);
		migrateRoles(unmigratedPermissionsStore, migratedPermissionsStore);
	}

	private static void transferRoleAssignments(ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		
		// Assignment keys and values are put into the output unchanged; only roles are re-encoded
		// by this migration.
		PairList<byte[], byte[]> rawUnmigratedRoleAssignments = unmigratedPermissionsStore
				.getEntriesStartingWith(UnmigratedV94PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		migratedPermissionsStore.put(rawUnmigratedRoleAssignments);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V94;
	}

	private void migrateRoles(ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		
		// Loading into the schema runs its validation: a stored role with a null name or
		// description, null or empty permissions, or the default admin's name makes the whole
		// migration fail with StorageException.
		UnmigratedV94RoleSchema unmigratedRoleSchema = new UnmigratedV94RoleSchema();		
		
		// read roles into role schema to validate them
		
		PairList<byte[], byte[]> currentGlobalRoles = unmigratedPermissionsStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllGlobalRoleKeyPrefix());
		for (Iterator<Pair<byte[], byte[]>> iterator = currentGlobalRoles.iterator(); iterator.hasNext();) {
			Pair<byte[], byte[]> keyAndSerializedGlobalRole = iterator.next();
			UnmigratedV94GlobalRole globalRole =
					(UnmigratedV94GlobalRole) classNameMigrator.deserialize(keyAndSerializedGlobalRole.getSecond());
			// Passing the role's own name as the old name means setRole sees no rename and simply
			// puts it; if two stored roles share a name, only the later one survives.
			unmigratedRoleSchema.setGlobalRole(globalRole.getReadableName(), globalRole);
		}		
		
		PairList<byte[], byte[]> currentProjectRoles = unmigratedPermissionsStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllProjectRoleKeyPrefix());
		for (Iterator<Pair<byte[], byte[]>> iterator = currentProjectRoles.iterator(); iterator.hasNext();) {
			Pair<byte[], byte[]> keyAndSerializedProjectRole = iterator.next();
			UnmigratedV94ProjectRole projectRole =
					(UnmigratedV94ProjectRole) classNameMigrator.deserialize(keyAndSerializedProjectRole.getSecond());
			unmigratedRoleSchema.setProjectRole(projectRole.getReadableName(), projectRole);
		}
		
		// migrate individual roles
		
		migrateGlobalRoles(unmigratedRoleSchema, migratedPermissionsStore);
		// Global roles are written before project roles; each loop sees the schema's stored roles
		// plus its built-in admin role.
		migrateProjectRoles(unmigratedRoleSchema, migratedPermissionsStore);
	}

	private void migrateGlobalRoles(UnmigratedV94RoleSchema unmigratedRoleSchema, ConvenientStore migratedPermissionStore)
			throws StorageException {
		
		for (UnmigratedV94GlobalRole unmigratedGlobalRole : unmigratedRoleSchema.getGlobalRoles()) {
			// The role classes don't override equals, so this matches only the INSTANCE_ADMIN
			// object that getGlobalRoles adds itself; a stored role with that name was already
			// rejected on load.
			if (unmigratedGlobalRole.equals(UnmigratedV94DefaultGlobalRoles.INSTANCE_ADMIN)) {
				// don't persist default roles
				continue;
			}
			// The three-argument constructor makes every migrated role mutable.
			MigratedV94GlobalRole migratedGlobalRole = new MigratedV94GlobalRole(
					unmigratedGlobalRole.getReadableName(),
					unmigratedGlobalRole.getDescription(),
					migrateGlobalPermissionsFrom(unmigratedGlobalRole));
			
			// Example: a role named Reviewer is written under key GLOBAL_ROLE#Reviewer.
			migratedPermissionStore.putWithString(
					UnmigratedV94PermissionIndexKeyUtils.createGlobalRoleKey(unmigratedGlobalRole.getReadableName()),
					classNameMigrator.serialize(migratedGlobalRole));
		}
	}
	
	private static Set<MigratedV94EGlobalPermission> migrateGlobalPermissionsFrom(UnmigratedV94GlobalRole unmigratedGlobalRole) {
		Set<MigratedV94EGlobalPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV94EGlobalPermission unmigratedPermission : unmigratedGlobalRole.getPermissions()) {
			// valueOf looks the constant up by name and throws IllegalArgumentException if it is
			// absent; both global enums declare the same 18 names, so each permission maps to its
			// namesake.
			migratedPermissions.add(MigratedV94EGlobalPermission.valueOf(unmigratedPermission.name()));
		}
		return migratedPermissions;
	}

	private void migrateProjectRoles(UnmigratedV94RoleSchema unmigratedRoleSchema, ConvenientStore migratedPermissionStore)
			throws StorageException {
		
		for (UnmigratedV94ProjectRole unmigratedProjectRole : unmigratedRoleSchema.getProjectRoles()) {
			// Same identity match as for global roles, dropping only the PROJECT_ADMIN object that
			// getProjectRoles adds.
			if (unmigratedProjectRole.equals(UnmigratedV94DefaultProjectRoles.PROJECT_ADMIN)) {
				// don't persist default roles
				continue;
			}
			MigratedV94ProjectRole migratedProjectRole = new MigratedV94ProjectRole(
					unmigratedProjectRole.getReadableName(),
					unmigratedProjectRole.getDescription(),
					migrateProjectPermissionsFrom(unmigratedProjectRole));
			
			migratedPermissionStore.putWithString(
					UnmigratedV94PermissionIndexKeyUtils.createProjectRoleKey(unmigratedProjectRole.getReadableName()),
					classNameMigrator.serialize(migratedProjectRole));
		}
	}

	private static Set<MigratedV94EProjectPermission> migrateProjectPermissionsFrom(UnmigratedV94ProjectRole unmigratedProjectRole) {
		Set<MigratedV94EProjectPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV94EProjectPermission unmigratedPermission : unmigratedProjectRole.getPermissions()) {
			// The migrated enum has no EDIT_REQUIREMENT_METRICS, so valueOf would throw; it is
			// folded into EDIT_SPEC_ITEM_METRICS. Example: {VIEW, EDIT_REQUIREMENT_METRICS,
			// EDIT_SPEC_ITEM_METRICS} becomes {VIEW, EDIT_SPEC_ITEM_METRICS}, since the HashSet
			// drops the duplicate.
			if (unmigratedPermission == UnmigratedV94EProjectPermission.EDIT_REQUIREMENT_METRICS) {
				migratedPermissions.add(MigratedV94EProjectPermission.EDIT_SPEC_ITEM_METRICS);
			} else {
				migratedPermissions.add(MigratedV94EProjectPermission.valueOf(unmigratedPermission.name()));
			}
		}
		return migratedPermissions;
	}
}
