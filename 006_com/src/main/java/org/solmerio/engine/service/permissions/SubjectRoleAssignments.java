package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Contains all roles assigned to a subject on global, instance and project
 * level. The {@link ESubjectType} together with the subject's id and the
 * instance level will specify the entities in the permission schema. This is
 * mainly a convenience class for editing
 */
@ExportToJavaScript
public class SubjectRoleAssignments implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The type of this subject */
	@JsonProperty("subjectType")
	private final ESubjectType subjectType;

	/** The id of this subject */
	@JsonProperty("subjectId")
	private final String subjectId;

	/** All global roles of this subject */
	@JsonProperty("globalRoles")
	private final Set<String> globalRoles = new HashSet<>();

	/** All global basic roles of this subject */
	@JsonProperty("globalInstanceRoles")
	@ExportAsType("!Object<string, !Array<string>>")
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/** The basic roles assigned per instance for this subject */
	@JsonProperty("instanceRoles")
	@ExportAsType("!Object<string, !Object<string, !Array<string>>>")
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** The roles assigned to this user for all projects */
	@JsonProperty("globalProjectRoles")
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * The roles assigned to this user if project id or alias equals the key
	 */
	@JsonProperty("projectRoles")
	@ExportAsType("!Object<string, !Array<string>>")
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** Constructor */
	@JsonCreator
	public SubjectRoleAssignments(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectId) {
		// Type and id together identify the subject, so JSON input lacking either one fails here.
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** Returns the id of this subject */
	public String getSubjectId() {
		return subjectId;
	}

	/** Returns the type of this subject */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** Adds the given global role */
	public void addGlobalRole(GlobalRole globalRole) {
		// Roles are stored by readable name, and renaming and removal work on these strings.
		// Adding a name that is already present has no effect.
		globalRoles.add(globalRole.getReadableName());
	}

	public void removeGlobalRole(String roleName) {
		globalRoles.remove(roleName);
	}

	/** Returns the global roles of this subject */
	public Set<String> getGlobalRoleNames() {
		// Returns the live set, so changes made by the caller alter this object.
		return globalRoles;
	}

	public Set<String> getGlobalBasicRoles(EBasicPermissionScope permissionScope) {
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		// The empty set is created and stored on first access, so even a read adds a key for the
		// scope. The returned set is live.
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	public Map<String, Set<String>> getBasicRoles(EBasicPermissionScope permissionScope) {
		// Returns the live per-instance map if the scope has entries; otherwise it returns an
		// empty map that is not stored in this object.
		return Optional.ofNullable(instanceRoles.get(permissionScope)).orElse(CollectionUtils.emptyMap());
	}

	/* Returns the global role names for project roles of this subject */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/* Returns the project role names for specific projects */
	public Map<String, Set<String>> getProjectRoles() {
		return Optional.ofNullable(projectRoles).orElse(CollectionUtils.emptyMap());
	}

	public void addGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}

	public void removeGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		getGlobalBasicRoles(permissionScope).remove(basicRole.getReadableName());
	}

	public void addBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole basicRole) {
		getRolesForInstance(permissionScope, instanceId).add(basicRole.getReadableName());
	}

	public void addProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		getProjectRoles(projectIdOrAlias).add(projectRole.getReadableName());
	}

	public void removeProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		getProjectRoles(projectIdOrAlias).remove(projectRole.getReadableName());
	}

	/** Deletes the project role with the given name from the subject */
	public void deleteProjectRole(String roleName) {
		globalProjectRoles.remove(roleName);
		// Sets emptied by this removal stay in projectRoles under their project key.
		projectRoles.values().forEach(roles -> roles.remove(roleName));
	}

	/** Gets project roles by instance */
	private Set<String> getRolesForInstance(EBasicPermissionScope permissionScope, String instanceId) {
		return PermissionUtils.getNestedSetSafe(instanceRoles, permissionScope, instanceId);
	}

	public void addGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.add(projectRole.getReadableName());
	}

	public void removeGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.remove(projectRole.getReadableName());
	}

	/** Gets the project roles for the given project name or alias */
	private Set<String> getProjectRoles(String projectIdOrAlias) {
		// Like getGlobalBasicRoles, this stores an empty set on first access, so removeProjectRole
		// on an unknown project leaves an empty entry.
		Set<String> projectRoles = this.projectRoles.get(projectIdOrAlias);
		if (projectRoles == null) {
			projectRoles = new HashSet<>();
			this.projectRoles.put(projectIdOrAlias, projectRoles);
		}
		return projectRoles;
	}

	public void removeBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole instanceRole) {
		getRolesForInstance(permissionScope, instanceId).remove(instanceRole.getReadableName());
	}

	/** Renames a role if existing */
	private static void performRoleRename(Set<String> rolesNames, String oldRoleName, String newRoleName) {
		// If newRoleName is already present, the set keeps a single entry, so renaming onto an
		// existing name merges both roles. If the old and new names are equal, the set ends up
		// unchanged.
		if (rolesNames.contains(oldRoleName)) {
			rolesNames.remove(oldRoleName);
			rolesNames.add(newRoleName);
		}
	}

	/** Renames the given global roles */
	public void renameGlobalRole(String oldRoleName, GlobalRole newRole) {
		performRoleRename(globalRoles, oldRoleName, newRole.getReadableName());
	}

	/** Renames the given project roles */
	public void renameProjectRole(String oldRoleName, ProjectRole newRole) {
		String newRoleName = newRole.getReadableName();
		performRoleRename(globalProjectRoles, oldRoleName, newRoleName);
		// The rename applies to the global project roles and to every per-project set.
		projectRoles.values().forEach(projectRoles -> performRoleRename(projectRoles, oldRoleName, newRoleName));
	}

	/**
	 * Whether this object contains any roles for global, instance or project
	 * roles
	 */
	public boolean isEmpty() {
		// Only the outer collections are tested, so a key that maps to an empty set counts as
		// content.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty()
				&& globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}
}
