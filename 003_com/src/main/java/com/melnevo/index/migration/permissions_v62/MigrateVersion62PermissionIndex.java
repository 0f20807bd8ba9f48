/*
 * Copies a V62 permission index from an input store to an output store and rewrites its role
 * definitions on the way. migrate wraps both stores the same way, copies every role-assignment
 * entry unchanged, then reads the one serialized role schema, rebuilds each non-built-in global
 * and project role from it, and writes each as its own entry. The three class-name arrays, always
 * passed in matching pairs to MigrationUtils.renameClasses, tie the serialized bytes to the
 * Unmigrated and Migrated copies of the role types during reading and writing.
 */
package com.melnevo.index.migration.permissions_v62;

import com.melnevo.core.migration.MigrationUtils;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultGlobalRoles;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.engine.service.permissions.RoleSchema;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.permissions.roles.RoleBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Works on whole stores rather than single entries, so one migrate call moves the complete
 * permission index.
 */
public class MigrateVersion62PermissionIndex implements IBatchStorageMigrator {

	/**
	 * Position i in this array, UNMIGRATED_CLASS_NAMES and MIGRATED_CLASS_NAMES names the same
	 * type, e.g. index 5 is GlobalRole, UnmigratedV62GlobalRole and MigratedV62GlobalRole;
	 * reordering one array alone would pair the wrong classes during renaming.
	 */
	public static final String[] ORIGINAL_CLASS_NAMES = new String[] { DefaultGlobalRoles.class.getName(),
			DefaultProjectRoles.class.getName(), EBasicRole.class.getName(), EGlobalPermission.class.getName(),
			EProjectPermission.class.getName(), GlobalRole.class.getName(), IRole.class.getName(),
			ProjectRole.class.getName(), RoleBase.class.getName(), RoleSchema.class.getName() };

	/**
	 * Target names when reading: the stored schema's class names are mapped onto these so that it
	 * deserializes into the Unmigrated types.
	 */
	public static final String[] UNMIGRATED_CLASS_NAMES = new String[] {
			UnmigratedV62DefaultGlobalRoles.class.getName(), UnmigratedV62DefaultProjectRoles.class.getName(),
			UnmigratedV62EBasicRole.class.getName(), UnmigratedV62EGlobalPermission.class.getName(),
			UnmigratedV62EProjectPermission.class.getName(), UnmigratedV62GlobalRole.class.getName(),
			UnmigratedV62IRole.class.getName(), UnmigratedV62ProjectRole.class.getName(),
			UnmigratedV62RoleBase.class.getName(), UnmigratedV62RoleSchema.class.getName() };


	/**
	 * Source names when writing: serialized Migrated roles have these names replaced by
	 * ORIGINAL_CLASS_NAMES before storing.
	 */
	private static final String[] MIGRATED_CLASS_NAMES = new String[] {
			MigratedV62DefaultGlobalRoles.class.getName(), MigratedV62DefaultProjectRoles.class.getName(),
			MigratedV62EBasicRole.class.getName(), MigratedV62EGlobalPermission.class.getName(),
			MigratedV62EProjectPermission.class.getName(), MigratedV62GlobalRole.class.getName(),
			MigratedV62IRole.class.getName(), MigratedV62ProjectRole.class.getName(),
			MigratedV62RoleBase.class.getName(), MigratedV62RoleSchema.class.getName() };

	/** {@inheritDoc} */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Input and output get the same wrapping, so entries are read and written through
		// identical CompressingStore and ConvenientStore layers.
		ConvenientStore unmigratedPermissionsStore = new ConvenientStore(new CompressingStore(input));
		ConvenientStore migratedPermissionsStore = new ConvenientStore(new CompressingStore(output));

		// Role assignments and role definitions are handled separately; assignments need no class
		// renaming.
		transferRoleAssignments(unmigratedPermissionsStore, migratedPermissionsStore);
		migrateRoles(unmigratedPermissionsStore, migratedPermissionsStore);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V62;
	}

	/** Transfers all role assignments from the old index to the new one. */
	private static void transferRoleAssignments(ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		// Takes every entry whose key starts with the role-assignment prefix, for all subjects at
		// once.
		PairList<byte[], byte[]> rawUnmigratedRoleAssignments = unmigratedPermissionsStore
				.getEntriesStartingWith(UnmigratedV62PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		// Keys and values are written as raw bytes without deserializing or renaming, so the
		// assignment content in the output is identical to the input.
		migratedPermissionsStore.put(rawUnmigratedRoleAssignments);
	}

	/** Reads the unmigrated V62 role schema and stores migrated roles created from it. */
	private static void migrateRoles(ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		// The schema is a single entry under the fixed schema key, unlike assignments, which are
		// one entry per subject.
		byte[] rawUnmigratedV62RoleSchema = unmigratedPermissionsStore
				.get(StringUtils.stringToBytes(UnmigratedV62PermissionIndexKeyUtils.createRoleSchemaKey()));
		// Renames ORIGINAL to UNMIGRATED names in the bytes before deserializing; the cast throws
		// ClassCastException if the result is not an UnmigratedV62RoleSchema.
		UnmigratedV62RoleSchema unmigratedRoleSchema = (UnmigratedV62RoleSchema) StorageUtils.deserialize(
				MigrationUtils.renameClasses(rawUnmigratedV62RoleSchema, ORIGINAL_CLASS_NAMES,
						UNMIGRATED_CLASS_NAMES));
		migrateGlobalRoles(unmigratedRoleSchema, migratedPermissionsStore);
		migrateProjectRoles(unmigratedRoleSchema, migratedPermissionsStore);
	}

	/** Migrates global roles to the new schema. */
	private static void migrateGlobalRoles(UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		// Each global role from the schema becomes its own output entry keyed by readable name.
		for (UnmigratedV62GlobalRole unmigratedGlobalRole : unmigratedRoleSchema.getGlobalRoles()) {
			// The built-in instance admin role is not written, so no entry for it is created in
			// the output.
			if (unmigratedGlobalRole.equals(UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN)) {
				// Skip the built-in instance admin role.
				continue;
			}
			// The Set constructor leads to MigratedV62RoleBase's three-argument constructor, so
			// every migrated global role is stored with isMutable true; name and description are
			// carried over unchanged.
			MigratedV62GlobalRole migratedGlobalRole = new MigratedV62GlobalRole(unmigratedGlobalRole.getReadableName(),
					unmigratedGlobalRole.getDescription(), migrateGlobalPermissionsFrom(unmigratedGlobalRole));
			// Serializes the Migrated object, then renames MIGRATED to ORIGINAL class names, so
			// the stored bytes name the types listed in ORIGINAL_CLASS_NAMES.
			migratedPermissionStore.putWithString(
					PermissionIndexKeyUtils.createGlobalRoleKey(unmigratedGlobalRole.getReadableName()),
					MigrationUtils.renameClasses(StorageUtils.serialize(migratedGlobalRole), MIGRATED_CLASS_NAMES,
							ORIGINAL_CLASS_NAMES));
		}
	}

	/** Migrate the permissions of a single global role. */
	private static Set<MigratedV62EGlobalPermission> migrateGlobalPermissionsFrom(
			UnmigratedV62GlobalRole unmigratedGlobalRole) {
		// A HashSet collapses duplicates if two old permissions map to the same new constant.
		Set<MigratedV62EGlobalPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EGlobalPermission unmigratedPermission : unmigratedGlobalRole.getPermissions()) {
			// Matched by enum constant name; valueOf throws IllegalArgumentException if a name has
			// no constant in MigratedV62EGlobalPermission, which aborts the migration.
			migratedPermissions.add(MigratedV62EGlobalPermission.valueOf(unmigratedPermission.name()));
		}
		return migratedPermissions;
	}

	/** Migrates the project roles to the new schema. */
	private static void migrateProjectRoles(UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		// Same flow as the global roles, but with project role types and project role keys.
		for (UnmigratedV62ProjectRole unmigratedProjectRole : unmigratedRoleSchema.getProjectRoles()) {
			// The built-in project admin role is skipped and gets no output entry.
			if (unmigratedProjectRole.equals(UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN)) {
				// Skip the built-in project admin role.
				continue;
			}
			// As for global roles, the Set constructor makes the migrated project role mutable.
			MigratedV62ProjectRole migratedProjectRole = new MigratedV62ProjectRole(
					unmigratedProjectRole.getReadableName(), unmigratedProjectRole.getDescription(),
					migrateProjectPermissionsFrom(unmigratedProjectRole));
			// Keyed by readable name via createProjectRoleKey; bytes are renamed from MIGRATED to
			// ORIGINAL class names after serializing.
			migratedPermissionStore.putWithString(
					PermissionIndexKeyUtils.createProjectRoleKey(unmigratedProjectRole.getReadableName()),
					MigrationUtils.renameClasses(StorageUtils.serialize(migratedProjectRole), MIGRATED_CLASS_NAMES,
							ORIGINAL_CLASS_NAMES));
		}
	}

	/**
	 * Migrates the permissions of a project role to the new set.
	 * The EDIT_BLACKLIST permission is replaced by the two permissions EXCLUDE_RED_FINDINGS and
	 * EXCLUDE_YELLOW_FINDINGS, both of which are granted to the migrated role if the unmigrated role had the
	 * EDIT_BLACKLIST permission. All other permissions are migrated by matching them by name.
	 */
	private static Set<MigratedV62EProjectPermission> migrateProjectPermissionsFrom(
			UnmigratedV62ProjectRole unmigratedProjectRole) {
		// Example: a role with only EDIT_BLACKLIST yields the two-element set
		// {EXCLUDE_RED_FINDINGS, EXCLUDE_YELLOW_FINDINGS}.
		Set<MigratedV62EProjectPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EProjectPermission unmigratedPermission : unmigratedProjectRole.getPermissions()) {
			// Enum constants are singletons, so == is enough; this branch must come before the
			// name match because EDIT_BLACKLIST is not looked up by name.
			if (unmigratedPermission == UnmigratedV62EProjectPermission.EDIT_BLACKLIST) {
				// Both of these permissions replace the EDIT_BLACKLIST permission.
				migratedPermissions.add(MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS);
				migratedPermissions.add(MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
			} else {
				// Migrate the permission by matching it by name.
				migratedPermissions.add(MigratedV62EProjectPermission.valueOf(unmigratedPermission.name()));
			}
		}
		// The set is handed to the role constructor and kept by reference, not copied.
		return migratedPermissions;
	}
}
