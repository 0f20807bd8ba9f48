package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.permissions.roles.RoleBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for role assignments.
 */
@Index(name = "permissions", options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
@IndexWithCache(PermissionCache.class)
public class PermissionIndex extends IndexBase implements IGlobalIndex {

	/** Index lock key used for changing project/object permissions. */
	private static final String PERMISSION_INDEX_UPDATE_LOCK = "PERMISSION_INDEX_UPDATE_LOCK";

	/** The cache access. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public PermissionIndex(IStore store, SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		super(store);
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/** Returns a list of {@link SubjectRoleAssignments} in the order of the inputs. */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(List<ISubject> subjects)
			throws StorageException {

		// construct and load keys
		List<String> roleAssignmentKeys = CollectionUtils.map(subjects,
				PermissionIndexKeyUtils::createRoleAssignmentKey);
		List<byte[]> serializedRoleAssignments = store
				.getWithStrings(roleAssignmentKeys);

		// deserialize
		List<SubjectRoleAssignments> roleAssignments = new ArrayList<>(
				serializedRoleAssignments.size());
		// The result is index-aligned with subjects. A subject with no stored entry gets an empty
		// assignment, so the list never contains null.
		for (int i = 0; i < serializedRoleAssignments.size(); ++i) {
			SubjectRoleAssignments roleAssignment = StorageUtils
					.deserialize(serializedRoleAssignments.get(i));

			if (roleAssignment == null) {
				// here, we should construct one on the fly as this should represent
				// a subject without role assignments
				ISubject subject = subjects.get(i);
				roleAssignments.add(
						new SubjectRoleAssignments(subject.getSubjectType(), subject.getSubjectId()));
			} else {
				roleAssignments.add(roleAssignment);
			}
		}
		return roleAssignments;
	}

	/**
	 * Changes role assignments for a subject in the index according to rolechange.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			RoleChange roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentAdder,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentRemover) throws StorageException {

		// Removals are applied before additions, each with its own load and write of the affected
		// subjects in the same transactional store. Every role name in either set must resolve in
		// the schema; otherwise the whole change throws, even if it only removes a role.
		alterRoleAssignments(transactionalStore, roleChange.removedRoles, roleResolver,
				roleAssignmentRemover);
		alterRoleAssignments(transactionalStore, roleChange.addedRoles, roleResolver, roleAssignmentAdder);
	}

	/** Changes role assignments for a subject in the index according to roleChange. */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			Set<RoleAssignment> roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> assignmentChanger) throws StorageException {
		// grouped for each subject to allow update of all role assignments of this subject
		SetMap<Pair<ESubjectType, String>, String> roleNamesByKey = new SetMap<>();
		// Assignments are grouped per subject so each subject's entry is loaded, changed and
		// written exactly once. Duplicate role names for one subject collapse in the set.
		roleChange
				.forEach(assignment -> roleNamesByKey.add(
						new Pair<>(assignment.subjectType, assignment.subjectId), assignment.roleName));

		// load current assignment
		List<Pair<ESubjectType, String>> subjectsOrdered = new ArrayList<>(roleNamesByKey.getKeys());
		List<String> keys = CollectionUtils.map(subjectsOrdered,
				pair -> PermissionIndexKeyUtils.createRoleAssignmentKey(pair.getFirst(), pair.getSecond()));
		ConvenientStore store = new ConvenientStore(transactionalStore);
		// The values come back in key order, so index i in values, keys and subjectsOrdered refers
		// to the same subject.
		List<byte[]> values = store.getWithStrings(keys);

		// add and remove roles from the assignment
		PairList<String, byte[]> updatedAssignments = new PairList<>(keys.size());

		for (int i = 0; i < keys.size(); i++) {

			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(values.get(i));
			// initialize if roleAssignment is not present in index
			Pair<ESubjectType, String> subjectPair = subjectsOrdered.get(i);
			// No stored entry means the subject has no assignments yet. An empty one is created so
			// the first role can be added to it.
			if (roleAssignment == null) {
				roleAssignment = new SubjectRoleAssignments(subjectPair.getFirst(),
						subjectPair.getSecond());
			}
			// change assignments according to role change
			for (String roleName : roleNamesByKey.getCollectionOrEmpty(subjectPair)) {

				V resolvedRole = roleResolver.apply(roleName);

				if (resolvedRole == null) {
					// This throws before putWithStrings, so nothing from this change is written
					// and the surrounding transaction is not committed.
					throw new StorageException("Role doesn't exist: " + roleName);
				}
				assignmentChanger.accept(roleAssignment, resolvedRole);
			}
			updatedAssignments.add(keys.get(i), StorageUtils.serialize(roleAssignment));
		}

		// With an empty roleChange, keys is empty and this writes nothing.
		store.putWithStrings(updatedAssignments);
	}

	/**
	 * Alters project role assignments for the project given by projectIdOrAlias.
	 */
	private void alterProjectRole(String projectIdOrAlias, RoleChange roleChange) throws StorageException {

		// The schema is loaded inside the update lock, so names are resolved against the schema as
		// it stands when the change is applied.
		performUpdateTransaction(transactionalStore -> {

			// we need to load the role schema since it's not included in the role change
			RoleSchema schema = getRoleSchema();

			alterRoleAssignments(transactionalStore, roleChange,
					roleName -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment.addProjectRole(projectIdOrAlias, role),
					(roleAssignment, role) -> roleAssignment.removeProjectRole(projectIdOrAlias, role));

		}, "Role assignment change for project " + projectIdOrAlias + ": " + roleChange);
	}

	/**
	 * alters role assignments to project roles for the project given by
	 * projectIdOrAlias according to the given roleChange
	 */
	void changeProjectRoleAssignments(String projectIdOrAlias, RoleChange roleChange)
			throws StorageException {
		alterProjectRole(projectIdOrAlias, roleChange);
	}

	/**
	 * Makes subject project administrator for project specified by projectInfo.
	 * 
	 */
	void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {

		// Project role assignments are keyed by the exact id or alias string, so the admin role is
		// written under both. The set drops a null alias and keeps only one entry when the alias
		// equals the id. Each key is changed in its own transaction, so a failure on the second
		// key leaves the first one committed.
		Set<String> ids = Stream.of(projectInfo.getId(), projectInfo.getAlias()).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		for (String id : ids) {
			alterProjectRole(id,
					new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName()));
		}
	}

	/**
	 * Returns all role assignments as a list of serialized key value pairs.
	 */
	private PairList<byte[], byte[]> getAllRoleAssignments() throws StorageException {
		return new ConvenientStore(store)
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
	}

	/**
	 * Iterates over all role assignments and applies a consumer to each
	 * deserialized assignment.
	 */
	private void iterateRolesAssignments(Consumer<SubjectRoleAssignments> roleConsumer)
			throws StorageException {

		PairList<byte[], byte[]> allRoleAssignments = getAllRoleAssignments();

		for (Pair<byte[], byte[]> keyAndSerializedRole : allRoleAssignments) {
			// Every entry under the role-assignment prefix is deserialized, including entries for
			// subjects whose role sets are empty.
			roleConsumer.accept(StorageUtils.deserialize(keyAndSerializedRole.getSecond()));
		}
	}

	/**
	 * Utility method for implementing queries for the index.
	 * 
	 * @param instanceRolesLoader loads the instance roles from the relevant
	 *                            field
	 * @param globalRoleLoader    loads the global roles from the relevant field
	 */
	private Set<RoleAssignmentWithGlobalInfo> getRoles(
			Function<SubjectRoleAssignments, Set<String>> instanceRolesLoader,
			Function<SubjectRoleAssignments, Set<String>> globalRoleLoader) throws StorageException {

		Set<RoleAssignmentWithGlobalInfo> assignments = new HashSet<>();

		iterateRolesAssignments(assignment -> {

			Set<String> rolesOnInstance = instanceRolesLoader.apply(assignment);
			Set<String> globalRoles = globalRoleLoader.apply(assignment);

			// Global roles are added for every subject, even those with no roles on this instance,
			// and are marked with isGlobal true.
			globalRoles.forEach(role -> assignments.add(createRoleAssignment(assignment, role, true)));

			// A null result means the subject has no roles on this instance, so only its global
			// roles count.
			if (rolesOnInstance == null) {
				return;
			}

			rolesOnInstance
					.forEach(role -> assignments.add(createRoleAssignment(assignment, role, false)));
		});

		return assignments;
	}

	/** Returns all the global roles of this user by name. */
	Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {

		SubjectRoleAssignments roleAssignments = StorageUtils
				.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId)));

		// A subject that was never assigned anything has no entry, and an empty set is returned
		// for it.
		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}
		return roleAssignments.getGlobalRoleNames();
	}

	/**
	 * Gets all instance role assignments for a particular scope and instance id.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope, String instanceId)
			throws StorageException {

		return getRoles(assignment -> assignment.getBasicRoles(scope).get(instanceId),
				assignment -> assignment.getGlobalBasicRoles(scope));

	}

	/**
	 * Returns a {@link RoleAssignmentWithGlobalInfo} with that information
	 * specified by the inputs.
	 */
	private static RoleAssignmentWithGlobalInfo createRoleAssignment(
			SubjectRoleAssignments roleAssignment, String roleName, boolean isGlobal) {

		return new RoleAssignmentWithGlobalInfo(roleAssignment.getSubjectType(),
				roleAssignment.getSubjectId(), roleName, isGlobal);
	}

	/**
	 * Gets all project roles for that project specified by projectIdOrAlias.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(String projectIdOrAlias)
			throws StorageException {
		// Only assignments stored under exactly this string are found. Querying by alias does not
		// see roles stored under the id, and the reverse also holds.
		return getRoles(assignment -> assignment.getProjectRoles().get(projectIdOrAlias),
				SubjectRoleAssignments::getGlobalProjectRoles);
	}

	/**
	 * changes role assignments of the object specified by objectId according to
	 * roleChange. The Set of allowed roles to change is scoped by
	 * permissionScope.
	 */
	private void alterBasicRoleAssignments(EBasicPermissionScope permissionScope, String objectId,
			RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {

			// we need to load the role schema since it's not included in the role change
			RoleSchema schema = getRoleSchema();

			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addBasicRole(permissionScope, objectId, role),
					(roleAssignment, role) -> roleAssignment.removeBasicRole(permissionScope, objectId,
							role));
		}, "Role assignment change for instance " + objectId + " in scope " + permissionScope + ": "
						+ roleChange);
	}

	/**
	 * Changes role assignments of the object specified by objectId according to
	 * roleChange. The Set of allowed roles to change is scoped by
	 * permissionScope.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String objectId,
			RoleChange roleChange) throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId, roleChange);
	}

	/**
	 * Make the subject the owner of the object given by objectId in the scope
	 * permissionScope.
	 */
	void makeOwner(ISubject subject, EBasicPermissionScope permissionScope, String objectId)
			throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId,
				new RoleChange(subject, EBasicRole.OWNER.getReadableName()));
	}

	/**
	 * Alter the global role assignments according to roleChange.
	 */
	private void alterGlobalRoleAssignments(RoleChange roleChange) throws StorageException {

		performUpdateTransaction(transactionalStore -> {

			// we need to load the role schema since it's not included in the role change
			RoleSchema schema = getRoleSchema();
			// Removal goes by readable name, but the name must still resolve in the schema first.
			// An assignment of a role no longer in the schema therefore cannot be removed through
			// this path.
			alterRoleAssignments(transactionalStore, roleChange, roleSchema -> schema.getGlobalRole(roleSchema),
					SubjectRoleAssignments::addGlobalRole,
					(roleAssignment, role) -> roleAssignment.removeGlobalRole(role.getReadableName()));
		}, "Performing role change for global roles: " + roleChange);
	}

	/**
	 * changes role assignments for global roles according to the given
	 * roleChange.
	 */
	void changeGlobalRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalRoleAssignments(roleChange);
	}

	/**
	 * Assigns the global instance administrator role to the subject.
	 */
	void makeInstanceAdmin(ISubject subject) throws StorageException {
		alterGlobalRoleAssignments(new RoleChange(subject, DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()));
	}

	/**
	 * Changes the role assignments of the global project roles according to
	 * roleChange.
	 */
	private void alterGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {

			// we need to load the role schema since it's not included in the role change
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					roleName -> schema.getProjectRole(roleName),
					SubjectRoleAssignments::addGlobalProjectRole,
					SubjectRoleAssignments::removeGlobalProjectRole);

		}, "Performing global project role change: " + roleChange);
	}

	/**
	 * Changes the role assignment for subject regarding the global project
	 * role.
	 */
	void changeGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalProjectRoleAssignments(roleChange);
	}

	/**
	 * Assigns a global project role to the subject.
	 */
	void assignGlobalProjectRole(ISubject subject, String roleName)
			throws StorageException {
		alterGlobalProjectRoleAssignments(new RoleChange(subject, roleName));
	}

	/**
	 * Changes role assignment for a subject according to roleChange regarding
	 * the global instance roles.
	 */
	private void alterGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope,
			RoleChange roleChange) throws StorageException, AssertionError {
		performUpdateTransaction(transactionalStore -> {

			// we need to load the role schema since it's not included in the role change
			RoleSchema schema = getRoleSchema();

			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalBasicRole(permissionScope, role),
					(roleAssignment, role) -> roleAssignment.removeGlobalBasicRole(permissionScope, role));
		}, "Performing global instance role change for scope " + permissionScope + ": " + roleChange);
	}

	/**
	 * Changes role assignment for a subject according to roleChange regarding
	 * the global instance roles.
	 */
	void changeGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, roleChange);
	}

	/**
	 * Assigns a global instance role to the subject.
	 */
	void assignGlobalBasicRole(ISubject subject, String roleName, EBasicPermissionScope permissionScope)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, new RoleChange(subject, roleName));
	}

	/**
	 * Loads the current role schema, copies the known roles and applies the
	 * modification operation roleSchemaChanger before writing to the store.
	 */
	private void updateRoleSchema(ConvenientStore transactionalStore,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaChanger)
			throws StorageException {
		RoleSchema roleSchema = getRoleSchema();

		// The role names are captured before the change, leaving out the built-in default role.
		// After the change, any name still in the copy but no longer in the schema is deleted from
		// the store. For example, {A, B} before and {A, C} after writes A and C and removes B.
		Set<String> globalRoleNamesCopy = getRoleNamesFrom(roleSchema.getGlobalRoles(),
				"Instance Admin");
		Set<String> projectRoleNamesCopy = getRoleNamesFrom(roleSchema.getProjectRoles(),
				"Project Administrator");

		// The default roles are excluded from both the snapshot and the write-back, so they are
		// never persisted or deleted by this method.
		roleSchemaChanger.accept(roleSchema);

		// write all the changes for the role schema to the database
		updateRoles(roleSchema.getGlobalRoles(), globalRoleNamesCopy,
				"Instance Admin", transactionalStore,
				PermissionIndexKeyUtils::createGlobalRoleKey);

		// write all the changes for the role schema to the database
		updateRoles(roleSchema.getProjectRoles(), projectRoleNamesCopy,
				"Project Administrator", transactionalStore,
				PermissionIndexKeyUtils::createProjectRoleKey);
	}

	/**
	 * Returns all role names from a given set of roles.
	 */
	private static <T extends RoleBase> Set<String> getRoleNamesFrom(Set<T> roles,
			String defaultRoleName) {
		return roles.stream().map(RoleBase::getReadableName)
				.filter(roleName -> !roleName.equals(defaultRoleName)).collect(Collectors.toSet());
	}

	/**
	 * Updates roles when changing the {@link RoleSchema} by updating old roles
	 * and removing all roles in roleNamesCopy that are not in roles anymore.
	 */
	private static <T extends RoleBase> void updateRoles(Set<T> roles, Set<String> roleNamesCopy,
			String defaultRoleName, ConvenientStore transactionalStore,
			Function<String, String> createStorageKey) throws StorageException {
		for (T role : roles) {
			// Default roles are skipped here and are also absent from roleNamesCopy, so the
			// following removal loop never touches their keys.
			if (role.getReadableName().equals(defaultRoleName)) {
				continue;
			}
			transactionalStore.putWithString(createStorageKey.apply(role.getReadableName()),
					StorageUtils.serialize(role));
			// Whatever remains in roleNamesCopy after this loop names roles that the change
			// dropped.
			roleNamesCopy.remove(role.getReadableName());
		}
		// remove roles that aren't there anymore
		for (String roleName : roleNamesCopy) {
			// Each removed role loses only its schema entry here. Stored subject assignments that
			// still reference the name are handled by the callers through
			// updateAllRoleAssignments.
			transactionalStore.removeWithString(createStorageKey.apply(roleName));
		}
	}

	/**
	 * Updates a global role to a new global role.
	 */
	void setGlobalRole(String oldRoleName, GlobalRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role, roleSchema -> roleSchema.setGlobalRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameGlobalRole(oldRoleName, role),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Removes a global role.
	 */
	void removeGlobalRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			// The schema entry and every subject's reference to the role are removed in one
			// transaction, so both are committed or neither is.
			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteGlobalRole(roleName));
			updateAllRoleAssignments(transactionalStore,
					roleAssignment -> roleAssignment.removeGlobalRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Removes a project role.
	 */
	void removeProjectRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			// The schema and the assignments are changed together, as in removeGlobalRole, so no
			// committed state has a deleted role that is still assigned.
			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteProjectRole(roleName));
			updateAllRoleAssignments(transactionalStore,
					roleAssignment -> roleAssignment.deleteProjectRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Creates a new global role in the database.
	 */
	void setGlobalRole(GlobalRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore,
						roleSchema -> roleSchema.setGlobalRole(null, role)),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Updates all {@link SubjectRoleAssignments} from the store according to
	 * assignmentChanger.
	 */
	private static void updateAllRoleAssignments(ConvenientStore transactionalStore,
			Consumer<SubjectRoleAssignments> assignmentChanger) throws StorageException {

		// This reads through the transactional store and writes every entry back under its
		// original key, including entries the changer left unchanged.
		PairList<byte[], byte[]> currentAssignments = transactionalStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		PairList<byte[], byte[]> updatedAssignments = new PairList<>(currentAssignments.size());
		for (Pair<byte[], byte[]> keyAndSerializedAssignment : currentAssignments) {
			SubjectRoleAssignments assignment = StorageUtils
					.deserialize(keyAndSerializedAssignment.getSecond());

			assignmentChanger.accept(assignment);

			updatedAssignments.add(keyAndSerializedAssignment.getFirst(), StorageUtils.serialize(assignment));
		}
		transactionalStore.put(updatedAssignments);
	}

	/**
	 * True only if the old readable name of the role is not empty and not
	 * identical to the name of the role that is replacing it.
	 */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// Both null and "" count as empty, so creating a role with no old name is never treated as
		// a rename.
		return !StringUtils.isEmpty(oldRoleName)
				&& !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Updates the role schema given by roleSchemaUpdater and propagates it to all
	 * subjects by applying roleAssignmentUpdater.
	 */
	private void setRoleInSchema(String oldRoleName, IRole<?> role,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaUpdater,
			Consumer<SubjectRoleAssignments> roleAssignmentUpdater, String updateMessage)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore, roleSchemaUpdater);

			// if old name not empty and role is renamed, update role assignments
			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore, roleAssignmentUpdater);
			}
		}, updateMessage);
	}

	/**
	 * Updates a project role to a new role.
	 */
	void setProjectRole(String oldRoleName, ProjectRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role, roleSchema -> roleSchema.setProjectRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameProjectRole(oldRoleName, role),
				"Writing new project role: " + role.getReadableName());
	}

	/**
	 * Writes a new project role into the {@link RoleSchema}.
	 */
	void setProjectRole(ProjectRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore,
						roleSchema -> roleSchema.setProjectRole(null, role)),
				"Writing new project role: " + role.getReadableName());
	}

	/**
	 * Returns persisted {@link RoleSchema}.
	 */
	public RoleSchema getRoleSchema() throws StorageException {
		RoleSchema roleSchema = new RoleSchema();

		PairList<byte[], byte[]> currentGlobalRoles = store
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllGlobalRoleKeyPrefix());
		for (Pair<byte[], byte[]> keyAndSerializedGlobalRole : currentGlobalRoles) {
			GlobalRole globalRole = StorageUtils.deserialize(keyAndSerializedGlobalRole.getSecond());
			// Each stored role is registered under its own readable name, so a role that was
			// already present is replaced rather than added twice.
			roleSchema.setGlobalRole(globalRole.getReadableName(), globalRole);
		}

		PairList<byte[], byte[]> currentProjectRoles = store
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllProjectRoleKeyPrefix());
		for (Pair<byte[], byte[]> keyAndSerializedProjectRole : currentProjectRoles) {
			ProjectRole projectRole = StorageUtils.deserialize(keyAndSerializedProjectRole.getSecond());
			roleSchema.setProjectRole(projectRole.getReadableName(), projectRole);
		}

		return roleSchema;
	}

	/**
	 * Runs the method transactionalOperation inside a coarse grained lock and
	 * transaction. After this operation is performed, the permission cache is
	 * invalidated.
	 */
	private void performUpdateTransaction(
			CollectionUtils.ConsumerWithException<ConvenientStore, StorageException> transactionalOperation,
			String updateMessage) throws StorageException {
		// The lock is keyed by a fixed name on the store, so every schema or assignment change
		// made through this index is serialized. Reads such as getRoleSchema inside the operation
		// therefore see no competing update from this index mid-way.
		Lock lock = store.obtainLock(PERMISSION_INDEX_UPDATE_LOCK);

		TransactionalStore transactionalStore = new TransactionalStore(store);
		lock.lock();
		synchronized (PermissionCache.class) {
			try {
				transactionalOperation.accept(new ConvenientStore(transactionalStore));
				// Commit runs only if the operation returned normally. A StorageException from the
				// operation, such as an unknown role name, skips both the commit and the cache
				// invalidation, and the store lock is still released in the finally block.
				transactionalStore.commit();
				// The cache is invalidated only after a successful commit and while both locks are
				// still held. A reader that misses the cache afterwards therefore reloads the
				// committed state.
				permissionCacheAccess.invalidate(updateMessage);
			} finally {
				lock.unlock();
			}
		}
	}
}
